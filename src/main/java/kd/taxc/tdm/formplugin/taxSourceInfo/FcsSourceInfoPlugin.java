/*
 * Drives a list of property basic-info records and reacts to its toolbar operations once they
 * finish. After a successful operation it opens the territory list or the rental-info list,
 * disables the selected tax-source records, or hands synced ids to the asset sync service.
 * Disabling is split in two steps: records with a land tax source need a Yes/No confirmation, and
 * the selected ids travel through the dialog as one comma-joined string. The territory list is
 * opened with a close callback, and the row picked there is copied, with its tax period settings,
 * onto every record still selected in the list.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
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
import kd.taxc.tdm.formplugin.showpage.PageShowCommon;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

/**
 * The private constants are operation keys, control keys and entity ids that must match the form
 * and operation metadata.
 */
public class FcsSourceInfoPlugin extends AbstractListPlugin {
    private static final String INFO_QUERY = "hireinfoquery";
    private static final String FCS_APANAGE = "fcsapanage";
    private static final String FCS_FCCZXXCX = "fcsfcczxxcx";
    private static final String FCS_FCSDGL = "fcsfcsdgl";
    private static final String ORG = "org";
    private static final String TOOL_BAR = "toolbarap";
    private static final String TPO_FCS_APANAGE_ENTITY= "tpo_tcret_fcs_apanage";
    private static final String TDM_FCS_HIRE_INFO_ENTITY= "tdm_house_rental_info";
    private static final String TDM_FCS_BASIC_INFO_ENTITY= "tdm_fcs_basic_info";
    private static final String OPERATION_DISABLE_CONFIRM = "disableconfirm";
    private static final String OPERATION_SYCN_ASSETDATA = "sycnassetdata";

    /**
     * Key handed to TaxTimePointUtils.getTaxTimeData when tax time data is derived for the
     * territory settings.
     */
    public static final String FCS_PRICE = "fcs_price";


    @Override
    public void registerListener(EventObject event) {
        // itemClick is left empty, so toolbar buttons do their work through operations that are
        // then handled in afterDoOperation.
        addItemClickListeners(TOOL_BAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        BillList billlist = this.getControl("billlistap");
        // The selection is read once, when the operation finishes, and the disable branch uses it
        // for both loading and the confirm dialog.
        ListSelectedRowCollection list = billlist.getSelectedRows();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Each of the three chained branches acts only when the operation result reports success.
        if (FCS_FCSDGL.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            loadFcsApanage();
        } else if (FCS_FCCZXXCX.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            loadFcsHireInfo();
        }else if(OPERATION_DISABLE_CONFIRM.equals(operateKey)&& afterDoOperationEventArgs.getOperationResult().isSuccess()){
            DynamicObject[] dynamicObjects = FcsTdsTaxsourceServiceHelper.findFcsTaxsource(list.getPrimaryKeyValues());
            // Collects the numbers of records that reference a land tax source; these are not
            // disabled here but held back for the confirmation.
            List<String> numbers = Arrays.stream(dynamicObjects).filter(taxSource -> taxSource.getDynamicObject("landtaxsource") != null).map(taxSource -> taxSource.getString("number")).collect(Collectors.toList());
            if(numbers.size()>0){
                String msg = String.format(ResManager.loadKDString("房产编号%s已关联土地税源信息，禁用状态将影响房产基础信息应摊入土地价值计算结果",
                        "FcsSourceInfoPlugin_6", "taxc-tdm-formplugin"), String.join(",", numbers));
                // All selected ids are joined, for example 101 and 102 become "101,102", and
                // confirmCallBack parses that string back into longs.
                List<String> ids = Arrays.stream(list.getPrimaryKeyValues()).map(String::valueOf).collect(Collectors.toList());
                // showConfirm does not wait for an answer, so the code below still disables and
                // saves the unlinked records straight away.
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(OPERATION_DISABLE_CONFIRM), null, String.join(",", ids));
            }
            // Only records without a land tax source get enable set to "0"; linked ones are saved
            // unchanged by the next line.
            Arrays.stream(dynamicObjects).filter(taxSource -> taxSource.getDynamicObject("landtaxsource") == null).forEach(taxSource-> taxSource.set("enable","0"));
            Object[] objects = SaveServiceHelper.save(dynamicObjects);
            billlist.refresh();
            // The success notice is shown here only when nothing was held back, since otherwise
            // confirmCallBack shows it after a Yes.
            if(objects.length > 0 && numbers.size() == 0)
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","FcsSourceInfoPlugin_7", "taxc-tdm-formplugin"));
        }
        // Sync sits outside the if-else chain and passes on only the primary keys the operation
        // reports as successful, so a partly failed sync still syncs the rest.
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (OPERATION_SYCN_ASSETDATA.equals(operateKey) && operationResult != null) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                FcsTdsTaxsourceServiceHelper.sycnAssetdata(successPkIds);
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。","FcsSourceInfoPlugin_8", "taxc-tdm-formplugin"));
            }
        }
    }



    /**
     * @description 打开房产出租信息列表界面
     */
    private void loadFcsHireInfo() {

        BillList list = this.getControl("billlistap");
        // With no selected rows the user gets a tip and no list is opened.
        if(CollectionUtils.isEmpty(list.getSelectedRows())){
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。","FcsSourceInfoPlugin_0", "taxc-tdm-formplugin"));
            return;
        }
        openFcsHireInfoBill(list.getSelectedRows());

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // A null or empty return, such as closing the territory list without a choice, ends the
        // callback with no change.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        if (FCS_APANAGE.equals(actionId)) {
            updateFcsApanage(returnData);
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the disable dialog acts; on No the linked records stay enabled
        // while the unlinked ones are already disabled.
        if (OPERATION_DISABLE_CONFIRM.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String ids = messageBoxClosedEvent.getCustomVaule();
            List<Long> idlist = Arrays.asList(ids.split(",")).stream().map(Long::parseLong).collect(Collectors.toList());
            // Reloads every selected id, not only the linked ones, so records disabled earlier are
            // set to "0" and saved again.
            DynamicObject[] dynamicObjects = FcsTdsTaxsourceServiceHelper.findFcsTaxsource(idlist.toArray());
            Arrays.stream(dynamicObjects).forEach(taxSource-> taxSource.set("enable","0"));
            SaveServiceHelper.save(dynamicObjects);
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","FcsSourceInfoPlugin_7", "taxc-tdm-formplugin"));
        }
    }

    private void loadFcsApanage() {
        //房产基础信息
        BillList list = this.getControl("billlistap");
        if(CollectionUtils.isEmpty(list.getSelectedRows())){
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。","FcsSourceInfoPlugin_0", "taxc-tdm-formplugin"));
            return;
        }
        //打开我的房产属地
        String appId = getView().getFormShowParameter().getAppId();
        String operateName = ResManager.loadKDString("房产属地管理", "FcsSourceInfoPlugin_1",
                "taxc-tdm-formplugin");
        String operateDescription = ResManager.loadKDString(
                "房产属地管理列表页面打开成功", "FcsSourceInfoPlugin_2", "taxc-tdm-formplugin");
        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), TDM_FCS_BASIC_INFO_ENTITY,
                operateName, operateDescription);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(TPO_FCS_APANAGE_ENTITY, false, 2);
        parameter.setCaption(ResManager.loadKDString("房产属地管理列表", "FcsSourceInfoPlugin_3",
                "taxc-tdm-formplugin"));
        // The FCS_APANAGE action id is what closedCallBack checks to route the returned row to
        // updateFcsApanage.
        parameter.setCloseCallBack(new CloseCallBack(this, FCS_APANAGE));
        this.getView().showForm(parameter);
    }

    private void updateFcsApanage(ListSelectedRowCollection returnData) {
        // Only the first returned row is used, even if several come back.
        ListSelectedRow row = returnData.get(0);
        Long fcsApanage = (Long)row.getPrimaryKeyValue();
        String selectFields = "fcsbyhirelimit,fcsbypricelimit,declarebymonth,declarebyseason,declarebyhalfyear,declarebyyeartype,declarebyyearlimit";
        // Reads the limit and declaration-period fields of the chosen territory; getTaxTimeData
        // turns them into a map read by the keys "limit", "taxtimepoint" and "endMonth".
        DynamicObject fcsinfo = QueryServiceHelper.queryOne(TPO_FCS_APANAGE_ENTITY, selectFields, new QFilter[]{new QFilter("id", "=", fcsApanage)});
        Map<String, String>  taxTimeData= TaxTimePointUtils.getTaxTimeData(FCS_PRICE, fcsinfo);


        BillList billList = this.getControl("billlistap");
        // The selection is read again when the territory list closes, so rows selected at that
        // moment are the ones updated.
        ListSelectedRowCollection selectedRows =  billList.getSelectedRows();
        // Full records are loaded, not query rows, so that set and SaveServiceHelper.save work on
        // them.
        DynamicObject[] landTaxSources = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TDM_FCS_BASIC_INFO_ENTITY));
        for (int i = 0; i < landTaxSources.length; i++) {
            String appId = getView().getFormShowParameter().getAppId();
            String billFormId = TPO_FCS_APANAGE_ENTITY;
            String number = (String)landTaxSources[i].get("number");
            String operateName = String.format(ResManager.loadKDString("确定","FcsSourceInfoPlugin_4", "taxc-tdm-formplugin"));
            // One log entry per record names its number in the description.
            String operateDescription = String.format(ResManager.loadKDString("房产编号%s,更改房产属地管理信息成功","FcsSourceInfoPlugin_5", "taxc-tdm-formplugin"), number);
            OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), billFormId,
                    operateName, operateDescription);
            // Every record gets the territory id, the payment limit and the tax time point,
            // whichever time point it is.
            landTaxSources[i].set("basedatafield",fcsApanage);
            landTaxSources[i].set("taxpaylimit",taxTimeData.get("limit"));
            landTaxSources[i].set("taxtimepoint",taxTimeData.get("taxtimepoint"));
            // A half-year time point fills months 6 and 12, a quarterly one months 3, 6, 9 and 12,
            // and a yearly one the end month from the map; any other value sets none of these
            // month fields.
            if("halfyearbefore".equals(taxTimeData.get("taxtimepoint"))){
                landTaxSources[i].set("firsthalfmonth","6");
                landTaxSources[i].set("secondhalfmonth","12");
            }else if("seasonbefore".equals(taxTimeData.get("taxtimepoint"))){
                landTaxSources[i].set("firstquartermonth","3");
                landTaxSources[i].set("secondquartermonth","6");
                landTaxSources[i].set("thirdquartermonth","9");
                landTaxSources[i].set("fourthquartermonth","12");
            }else if("yearbefore".equals(taxTimeData.get("taxtimepoint"))){
                landTaxSources[i].set("endmonth",taxTimeData.get("endMonth"));
            }

        }

        // All records are saved in one call after the loop, then the list is refreshed to show the
        // new values.
        SaveServiceHelper.save(landTaxSources);
        billList.refresh();

    }

    /**
     * @description 打开房产出租信息列表
     * @param selectedRows
     */
    private void openFcsHireInfoBill(ListSelectedRowCollection selectedRows) {
        DynamicObject[] fcsBasinInfos = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TDM_FCS_BASIC_INFO_ENTITY));
        // Each loaded record must have an org set; the org ids are taken in record order without
        // removing duplicates.
        List<String> orgList = Arrays.stream(fcsBasinInfos).map(basicInfo -> basicInfo.getDynamicObject(ORG).getString("id")).collect(Collectors.toList());
        Map<String, Object> customParam = new HashMap<>();
        // Org ids are passed joined by commas, for example orgs 1 and 2 give "1,2", under the
        // custom parameter "orgid".
        customParam.put("orgid",String.join(",",orgList));
        // The rental-info list opens in a new main tab with that parameter and no close callback.
        PageShowCommon.showBillList(ShowType.MainNewTabPage, TDM_FCS_HIRE_INFO_ENTITY, getView(), customParam);
    }

}
