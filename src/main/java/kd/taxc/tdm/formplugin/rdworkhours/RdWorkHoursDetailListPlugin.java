/*
 * Tunes the research work-hours detail list in three independent ways that share no state. The tax
 * organization filter defaults to the org in the current request. The research project filter
 * offers only base projects that have an approved, enabled rdesd_yfxmxx record in an org the user
 * holds permission for. On export, each row's devproject number is replaced with the number of its
 * base project.
 */
package kd.taxc.tdm.formplugin.rdworkhours;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class RdWorkHoursDetailListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only the column keyed taxorg.name gets a default: the id of the request's org, written
        // as a string.
        long orgId = RequestContext.get().getOrgId();
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) commonFilterColumn;
            if ("taxorg.name".equals(schemeFilterColumn.getFieldName())) {
                schemeFilterColumn.setDefaultValue(String.valueOf(orgId));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // 研发项目字段过滤：只显示有权组织下已审核且启用的研发项目
        if ("devproject.baseproject.name".equals(args.getFieldName())) {
            long currUserId = RequestContext.get().getCurrUserId();
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(currUserId, true);
            List<Long> hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
            // Holds base project ids, not rdesd_yfxmxx ids, because the filtered field is the base
            // project and the custom filter below matches on its id; a base project used in
            // several orgs is stored once.
            Set<Long> devProjectIdSet = new HashSet<>(16);
            QFilter filter = new QFilter("org", "in", hasPermOrgIds);
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            DataSet devProjectDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rdesd_yfxmxx",
                    "baseproject", new QFilter[]{filter}, null);
            try {
                for (Row row : devProjectDataSet) {
                    devProjectIdSet.add(row.getLong("baseproject"));
                }
            } finally {
                // Closing in finally releases the DataSet even when reading a row throws.
                devProjectDataSet.close();
            }
            args.addCustomQFilter(new QFilter("id", "in", devProjectIdSet));
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] datas = e.getQueryValues();
        // Gathers the devproject ids of all exported rows so that a single query fetches every
        // base project number at once.
        Set<Long> idSet = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            idSet.add(data.getLong("devproject.id"));
        }
        QFilter filter = new QFilter("id", "in", idSet);
        // Each rdesd_yfxmxx record is looked up by its own id, and the number taken is its base
        // project's number, not its own.
        DynamicObjectCollection rdesdYfxmxx = QueryServiceHelper.query("rdesd_yfxmxx", "id,baseproject.number", new QFilter[]{filter});
        Map<Long, String> idNumberMap = new HashMap<>(rdesdYfxmxx.size());
        for (DynamicObject yfxmxx : rdesdYfxmxx) {
            long id = yfxmxx.getLong("id");
            String number = yfxmxx.getString("baseproject.number");
            idNumberMap.put(id, number);
        }
        // Example: an exported row with devproject.id 5, whose rdesd_yfxmxx record points to base
        // project P01, is exported with devproject.number P01; an id absent from the map gets
        // null.
        for (DynamicObject data : datas) {
            long devId = data.getLong("devproject.id");
            data.set("devproject.number", idNumberMap.get(devId));
        }
    }
}
