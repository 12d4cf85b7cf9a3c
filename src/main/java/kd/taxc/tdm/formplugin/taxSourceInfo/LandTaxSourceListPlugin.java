/*
 * Adds two follow-ups to the land basic info list after operations. After a successful tdsdgl
 * operation it opens the land territorial management list. When that dialog closes with a
 * selection, the chosen record's tax time settings are copied onto every land row currently
 * selected; those rows are saved and the list is refreshed. After a successful disable, it warns
 * which of the selected lands still have house entries.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

/**
 * 功能描述: list 页面插件
 */
public class LandTaxSourceListPlugin extends AbstractListPlugin {

    private static final String CALLBACKID_1 = "callback1";
    private static final String TOOL_BAR_NAME = "toolbarap";
    private static final String BILL_NAME = "billlistap";
    private static final String TDS_APANAGE = "tdsapanage";
    private static final String TDS_TDSDGL = "tdsdgl";
    private static final String TDS_APANAGE_ENTITY_NAME = "tpo_tcret_tds_apanage";
    private static final String TDS_BASIC_INFO_ENTITY_NAME = "tdm_tds_basic_info";
    public static final String TDS_BASIC = "tds_basic";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR_NAME);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String key = afterDoOperationEventArgs.getOperateKey();
        BillList billlist = getControl(BILL_NAME);
        // The selected rows are read before the operation key is checked, but only the disable
        // branch uses them.
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // Both branches act only when the operation result reports success.
        if (TDS_TDSDGL.equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 土地属地管理
            loadTdsapanage();
        } else if ("disable".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 禁用时校验
            DynamicObject[] dynamicObjects = FcsTdsTaxsourceServiceHelper.findTdsTaxsource(list.getPrimaryKeyValues());
            // Keeps only lands whose houseentryentity is not empty. For example, selecting L1 with
            // two house rows and L2 with none puts only "L1" in the notice.
            List<String> numbers = Arrays.stream(dynamicObjects).filter(a -> !a.getDynamicObjectCollection("houseentryentity").isEmpty()).map(a -> a.getString("number")).collect(Collectors.toList());
            if (numbers.size() > 0){
                getView().showTipNotification(String.format(ResManager.loadKDString("土地编号%s已关联房产基础，禁用状态将影响房产基础信息应摊入土地价值计算结果","LandTaxSourceListPlugin_6",
                        "taxc-tdm-formplugin",new Object[0]),String.join(",",numbers)));
            }

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // The return data is null or empty when the dialog closes without a selection, and then
        // nothing is updated.
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        // 土地属地管理
        if (CALLBACKID_1.equals(actionId)) {
            updateTdsapanage(returnData);
        }
    }


    private void loadTdsapanage() {
        BillList list = this.getControl(BILL_NAME);
        // With no land selected, only a tip is shown and no dialog opens.
        if(CollectionUtils.isEmpty(list.getSelectedRows())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。","LandTaxSourceListPlugin_0",
                    "taxc-tdm-formplugin", new Object[0]));
            return ;
        }

        //单据打开日志落入
        String appId = this.getView().getFormShowParameter().getAppId();
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        String operateName = ResManager.loadKDString("土地属地管理","LandTaxSourceListPlugin_1",
                "taxc-tdm-formplugin", new Object[0]);
        String operateDescription = ResManager.loadKDString("土地属地管理列表页面打开成功","LandTaxSourceListPlugin_2",
                "taxc-tdm-formplugin", new Object[0]);

        // Writes an operation log entry for opening the dialog, named by the tax app and by the
        // billFormId taken from the list's custom parameters.
        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId),billFormId,operateName,operateDescription);


        ListShowParameter parameter = ShowFormHelper.createShowListForm(TDS_APANAGE_ENTITY_NAME, false, 2);
        parameter.setCaption(ResManager.loadKDString("土地属地管理列表","LandTaxSourceListPlugin_3",
                "taxc-tdm-formplugin",new Object[0]));
        // closedCallBack matches the callback1 tag to decide when to run updateTdsapanage.
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_1));
        // 加载下层页面过滤条件
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // 获取启用价差信息
        QFilter tdsyslimitFilter = new QFilter("tdsyslimit","!=","false");
        listFilterParameter.getQFilters().add(tdsyslimitFilter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    private void updateTdsapanage(ListSelectedRowCollection returnData) {

        // Only the first returned row is used. The lands are read from the list selection at
        // callback time, so the update applies to whatever is selected when the dialog closes.
        ListSelectedRow row = returnData.get(0);
        Long tdsapanage = (Long) row.getPrimaryKeyValue();
        String selectFields ="tdsyslimit,declarebymonth,declarebyseason,declarebyhalfyear,declarebyyeartype,declarebyyearlimit";
        // 获取启用价差信息
        DynamicObject fcsinfo = QueryServiceHelper.queryOne(TDS_APANAGE_ENTITY_NAME, selectFields,
                new QFilter[]{new QFilter("id", "=", tdsapanage)});
        // The returned map is read below for the keys limit, taxtimepoint and endMonth.
        Map<String, String> taxTimeData = TaxTimePointUtils.getTaxTimeData(TDS_BASIC, fcsinfo);
        // 获取所有土地
        BillList billList = this.getControl(BILL_NAME);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The full land records are loaded so the edited objects can be saved whole.
        DynamicObject[] landTaxSources = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(TDS_BASIC_INFO_ENTITY_NAME));
        for (DynamicObject o : landTaxSources) {
            String appId = this.getView().getFormShowParameter().getAppId();
            String billFormId = TDS_APANAGE_ENTITY_NAME;
            String number = (String) o.get("number");
            String operateName =String.format(ResManager.loadKDString("确定","LandTaxSourceListPlugin_4",
                    "taxc-tdm-formplugin",new Object[0]));
            String operateDescription = String.format(ResManager.loadKDString("土地编号%s,更改土地属地管理信息成功","LandTaxSourceListPlugin_5",
                    "taxc-tdm-formplugin",new Object[0]),number);

            // One log entry is written per land, against the territorial entity, before that
            // land's fields change.
            OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId),billFormId,operateName,operateDescription);

            //对土地基础赋值

            o.set("tdsapanage", tdsapanage);
            o.set("taxtimelimit", taxTimeData.get("limit"));
            o.set("taxtimepoint", taxTimeData.get("taxtimepoint"));
            // The fixed due months follow the tax time point: half-year sets 6 and 12, season sets
            // 3, 6, 9 and 12, and year copies endMonth. Any other point leaves these month fields
            // as they were.
            if ("halfyearbefore".equals(taxTimeData.get("taxtimepoint"))) {
                o.set("firsthalfmonth", "6");
                o.set("secondhalfmonth", "12");
            } else if ("seasonbefore".equals(taxTimeData.get("taxtimepoint"))) {
                o.set("firstquartermonth", "3");
                o.set("secondquartermonth", "6");
                o.set("thirdquartermonth", "9");
                o.set("fourthquartermonth", "12");
            } else if ("yearbefore".equals(taxTimeData.get("taxtimepoint"))) {
                o.set("endmonth", taxTimeData.get("endMonth"));
            }
        }
        // All lands are saved in one call, and then the list is refreshed to show the new values.
        SaveServiceHelper.save(landTaxSources);
        billList.refresh();

    }
}
