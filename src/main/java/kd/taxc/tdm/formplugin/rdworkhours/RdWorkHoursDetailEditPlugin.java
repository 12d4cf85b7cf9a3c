/*
 * Marks every imported work-hours row as created by import, then, row by row, swaps the research
 * project number in the imported data for the number of the matching rdesd_yfxmxx record.
 * initImportData tags the whole batch first. beforeImportData then reads one row's devproject and
 * taxorg maps and queries rdesd_yfxmxx by the tax org id and the base project number. It changes
 * only the devproject map that belongs to that row.
 */
package kd.taxc.tdm.formplugin.rdworkhours;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RdWorkHoursDetailEditPlugin extends AbstractFormPlugin {

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Runs once over the full batch, so every source row gets billcretype set to "import"
        // before any single row is checked.
        List<Map<String, Object>> sourceData = e.getSourceDataList();
        for (Map<String, Object> data : sourceData) {
            data.put("billcretype", "import");
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> data = e.getSourceData();
        //研发项目基础信息
        Map<String, Object> devProjectData = ((Map<String, Object>)data.get("devproject"));
        if (devProjectData == null) {
            return;
        }
        // A row without devproject or taxorg maps is left as entered; the casts expect number to
        // be a String and id to be a Long.
        String baseProject = (String) devProjectData.get("number");
        //税务组织
        Map<String, Object> taxOrgData = ((Map<String, Object>)data.get("taxorg"));
        if (taxOrgData == null) {
            return;
        }
        Long orgId = (Long) taxOrgData.get("id");
        // The same base project can be shared by several tax organizations, so both the org and
        // the base project number are needed to pick one rdesd_yfxmxx record.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("baseproject.number", "=", baseProject);
        DynamicObject res = QueryServiceHelper.queryOne("rdesd_yfxmxx", "number", filter.toArray());
        //研发项目基础信息表保存的是基础项目多个税务下可能是一致的，所以需要通过对应的base项目和税务组织找到研发项目的编号
        if(res != null){
            // Writes back into the row's own source map, so the import that follows reads this
            // number; with no match the number stays as imported.
            devProjectData.put("number", res.getString("number"));
        }

    }

}
