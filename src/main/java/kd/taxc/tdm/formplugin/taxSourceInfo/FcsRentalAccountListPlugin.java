/*
 * Drives a list of house rental ledger records. It remembers a default organization from the
 * filter panel and shows each row's start and end dates as one range. It replaces the default
 * hyperlink action with opening the linked rental registration bill, and it blocks export if any
 * selected record no longer exists. After every operation it writes an organization id into the
 * view's custom parameters, and the rent collection action passes those parameters to a modal form
 * whose closing refreshes the list.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class FcsRentalAccountListPlugin extends AbstractListPlugin {

    private static final String RENTCOLLECTION = "rentcollection";
    private static final String TOOLBARID = "toolbar";
    private static final String TCRET_HOUSE_AUTOCOLLECT="tcret_house_autocollect";
    private static final String TDM_HOUSE_RENTAL = "tdm_house_rental";
    private static final String TDM_HOUSE_RENTAL_INFO = "tdm_house_rental_info";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{TOOLBARID, RENTCOLLECTION});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 默认组织
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Every common filter column with a default is visited, so when several have defaults the
        // last one overwrites defaultorgid. Columns without defaults leave the cache untouched.
        for (FilterColumn filterColumn : filterColumnList) {
            List<Object> defaultValues = filterColumn.getDefaultValues();
            if (null == defaultValues || defaultValues.isEmpty()) {
                continue;
            }

            // Only the first default value is cached. afterDoOperation falls back to it when the
            // organization filter holds no non-empty value.
            String orgid = (String) defaultValues.get(0);
            getPageCache().put("defaultorgid", orgid);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the start date column is reformatted, and it shows both dates joined by a hyphen.
        // The end date column itself keeps its own value.
        if (STARTDATE .equals(columnDesc.getKey())) {
            String startdate = DateUtils.format(data.getDate(STARTDATE),DateUtils.YYYYMMDD_CHINESE);
            String enddate = DateUtils.format(data.getDate(ENDDATE),DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(startdate+"-"+enddate);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 拦截默认的打开界面
        args.setCancel(true);

        // Because the default action was cancelled first, clicks on any other hyperlink field open
        // nothing at all.
        String fieldName = args.getFieldName();
        if ("houserentalinfo_leasecontractno".equals(fieldName)) {
            // 当前租赁台账的主键id
            Object pkid = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();

            // 查询当前租赁台账，获取到关联的租赁信息登记id
            QFilter qFilter = new QFilter("id", "=", pkid);
            // The ledger is re-read by its own id to fetch its houserentalinfo reference. A null
            // row means the record was deleted after the list loaded.
            DynamicObject row = QueryServiceHelper.queryOne(TDM_HOUSE_RENTAL, "houserentalinfo", new QFilter[]{qFilter});
            if (null != row) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(TDM_HOUSE_RENTAL_INFO);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setPkId(row.getLong("houserentalinfo"));
                // The opened bill receives the same custom parameters as this list, including any
                // orgid put there by afterDoOperation.
                parameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
                getView().showForm(parameter);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FcsRentalAccountListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "exportlist_expt")) {
            BillList billlist = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection collection = billlist.getSelectedRows();
            // Each selected row costs one existence query. An empty selection matches nothing, so
            // the export proceeds.
            boolean hasDelete = collection.stream().anyMatch(e -> !QueryServiceHelper.exists(TDM_HOUSE_RENTAL, e.getPrimaryKeyValue()));
            if (hasDelete) {
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FcsRentalAccountListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                // Cancelling stops the export of the whole selection, not only the missing rows.
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // This runs after every operation, not only rent collection, so orgid is rewritten each
        // time.
        String itemKey = args.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Takes the first organization filter value whose string form is non-empty. If there is
        // none, the id cached in filterContainerInit is used, which is null when no filter column
        // had a default.
        Optional<Object> orgid = getControlFilters().getFilter("houserentalinfo.org.id").stream().filter(s ->
                StringUtils.isNotEmpty(s.toString())).findFirst();
        if (orgid.isPresent()) {
            customParams.put("orgid", orgid.get());
        }else {
            customParams.put("orgid", getPageCache().get("defaultorgid"));
        }

        if (RENTCOLLECTION.equals(itemKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TCRET_HOUSE_AUTOCOLLECT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id matches the check in closedCallBack, so the list refreshes when this
            // modal closes.
            parameter.setCloseCallBack(new CloseCallBack(this, RENTCOLLECTION));
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (RENTCOLLECTION.equals(closedCallBackEvent.getActionId())) {
            // The list refreshes whatever the modal returned.
            getView().invokeOperation("refresh");
        }
    }
}
