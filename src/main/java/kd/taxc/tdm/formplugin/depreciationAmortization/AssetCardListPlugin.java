/*
 * Serves the list of asset tax cards. It remembers the accounting org chosen in the filter bar and
 * passes it to new cards and to the auto-generate dialog. After list operations it either writes
 * book-versus-tax difference flags on the cards, clears them, or runs policy identification.
 * Identification runs inline for up to 1000 cards; above that it runs as a background job. The
 * job's close callback reuses the operation key as its action id, so closedCallBack can show that
 * job's result and refresh the list.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardTaskClick;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardTaskUtils;
import kd.taxc.tdm.business.depreciation.AutoGenerateAssetCardService;
import kd.taxc.tdm.business.depreciation.task.AutoGenerateTask;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 资产税务卡片
 */
public class AssetCardListPlugin extends AbstractListPlugin {

    /**
     * 注册事件
     *
     * @param event 事件对象
     */
    @Override
    public void registerListener(EventObject event) {
        addItemClickListeners("toolbarap");
    }

    /**
     * 过滤栏初始化
     *
     * @param args 参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Seeds the page-cache org from the common filter's default so New and auto-generate have
        // an org before any search. It is only stored when exactly one default org is set; with
        // none or several, the cache is left as it was.
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "accountorg.name")) {
                List<Object> defaultValues = filterColumn.getDefaultValues();
                if (defaultValues.size() == 1) {
                    this.getPageCache().put("accountorgid", String.valueOf(defaultValues.get(0)));
                }
            }
        }
    }

    /**
     * 过滤栏查询事件
     *
     * @param args 参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList != null) {
            // Walks the custom filters from last to first, and each matching org filter overwrites
            // the cache. With several such filters, the lowest-index one is therefore the value
            // that remains.
            for (int i = customFiterList.size() - 1; i >= 0; i--) {
                Map<String, List<Object>> customFiter = customFiterList.get(i);
                List<Object> fieldNames = customFiter.get("FieldName");
                if (fieldNames != null && !fieldNames.isEmpty()) {
                    String name = (String) fieldNames.get(0);
                    if (StringUtils.equals(name, "accountorg.id")) {
                        List<Object> value = customFiter.get("Value");
                        // A multi-org selection leaves the cached org untouched, so the previous
                        // single org stays in effect.
                        if (value.size() == 1) {
                            this.getPageCache().put("accountorgid", String.valueOf(value.get(0)));
                        }
                    }
                }
            }
        }
        // The base search still runs after the org is captured, so the list filtering itself is
        // unchanged.
        super.filterContainerSearchClick(args);
    }

    /**
     * 拦截新增按钮事件
     *
     * @param evt 点击事件
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Copies the cached org onto this list view's own show parameter, where beforeShowBill
        // reads it. The value stays there until New is clicked again, so later bill opens reuse it
        // even if the filter has changed since.
        if ("tblnew".equals(itemKey)) {
            this.getView().getFormShowParameter().setCustomParam("accountorg", this.getPageCache().get("accountorgid"));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The card reads the org that New stored on this list as SELECT_ORG_ID.
        e.getParameter().setCustomParam("SELECT_ORG_ID", this.getView().getFormShowParameter().getCustomParam("accountorg"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The operation key chooses which branch below runs. Several independent ifs are checked,
        // but each key matches only one of them.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A null result skips only the policy and identification branches. The autonew and
        // depreciation branches further down run regardless.
        if (operationResult != null) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // Messages from records that failed validation are gathered here. Identification then
            // merges them into its own error list, so the user sees one combined report.
            List<String> errorList = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
            if ("policy".equals(operateKey) && CollectionUtils.isNotEmpty(successPkIds)) {
                policyConfirmationHandle(successPkIds);
            }
            if ("cancelpolicy".equals(operateKey) && CollectionUtils.isNotEmpty(successPkIds)) {
                cancelPolicyconfirmationhandle(successPkIds);
            }
            if ("identifygeneralpolicy".equals(operateKey) && CollectionUtils.isNotEmpty(successPkIds)) {
                // 关闭默认的操作提示，改用自定义提示
                source.getOption().setVariableValue("isshowmessage", "false");
                // Selections of more than 1000 cards are sent to a background job with a progress
                // form. 1000 or fewer are identified right away in this request.
                if (successPkIds.size() > 1000) {
                    String name = ResManager.loadKDString("一般政策识别任务进度", "AssetCardListPlugin_3","taxc-tdm-formplugin");
                    String caption = ResManager.loadKDString("资产税务卡片一般政策识别任务进度", "AssetCardListPlugin_4","taxc-tdm-formplugin");
                    dispatch(successPkIds, errorList, "general", name, caption, "identifygeneralpolicy");
                } else {
                    Map<String, Object> validateMap = AutoGenerateAssetCardService.identifyGeneralPolicy(successPkIds);
                    List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
                    errorMsgList.addAll(errorList);
                    // The total passed is the successful cards plus the validation failures. For
                    // example, 10 passed and 2 rejected report against 12 records, matching the
                    // merged error list.
                    OperationResult operateResult = AutoGenerateAssetCardService.getGeneralOperationResult(successPkIds.size() + errorList.size(), validateMap);
                    String operateName = ResManager.loadKDString("一般政策识别", "AssetCardListPlugin_7","taxc-tdm-formplugin");
                    // A fully successful result gets a brief notification; otherwise the detailed
                    // result dialog lists each error.
                    if (operateResult.isSuccess()) {
                        this.getView().showSuccessNotification(operateResult.getMessage());
                    } else {
                        this.getView().showOperationResult(operateResult, operateName);
                    }
                }
            }
            if ("identifyaccelerationpolicy".equals(operateKey) && CollectionUtils.isNotEmpty(successPkIds)) {
                // 关闭默认的操作提示，改用自定义提示
                source.getOption().setVariableValue("isshowmessage", "false");
                if (successPkIds.size() > 1000) {
                    String name = ResManager.loadKDString("加速折旧政策识别任务进度", "AssetCardListPlugin_5","taxc-tdm-formplugin");
                    String caption = ResManager.loadKDString("资产税务卡片加速折旧政策识别任务进度", "AssetCardListPlugin_6","taxc-tdm-formplugin");
                    dispatch(successPkIds, errorList, "acceleration", name, caption, "identifyaccelerationpolicy");
                } else {
                    Map<String, Object> validateMap = AutoGenerateAssetCardService.identifyAccelerationPolicy(successPkIds);
                    List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
                    errorMsgList.addAll(errorList);
                    OperationResult operateResult = AutoGenerateAssetCardService.getAccelerationOperationResult(successPkIds.size() + errorList.size(), validateMap);
                    String operateName = ResManager.loadKDString("加速折旧政策识别", "AssetCardListPlugin_8","taxc-tdm-formplugin");
                    if (operateResult.isSuccess()) {
                        this.getView().showSuccessNotification(operateResult.getMessage());
                    } else {
                        this.getView().showOperationResult(operateResult, operateName);
                    }
                }
            }
        }
        // Opens the generation dialog modally with the cached org. Its close is routed back
        // through closedCallBack under the action id autonew.
        if ("autonew".equals(operateKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("orgid", this.getPageCache().get("accountorgid"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("tdm_generate_assettaxcard");
            parameter.setCloseCallBack(new CloseCallBack(this, "autonew"));
            this.getView().showForm(parameter);
        }
        if ("calcdepreciation".equals(operateKey)) {
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            if (EmptyCheckUtils.isNotEmpty(pkIds)) {
                AssetTaxCardTaskUtils.dispatchCalc(this.getView(), pkIds);
            }
        } else if ("confirmdepreciation".equals(operateKey)) {
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            if (EmptyCheckUtils.isNotEmpty(pkIds)) {
                AssetTaxCardTaskUtils.dispatchConfirm(this.getView(), pkIds);
            }
        } else if ("canceldepreciation".equals(operateKey)) {
            // The list is refreshed whether or not the cancel succeeded; only success adds a
            // notification.
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
            boolean success = args.getOperationResult().isSuccess();
            if (success) {
                getView().showSuccessNotification(ResManager.loadKDString("取消折旧确认成功", "AssetCardListPlugin_2","taxc-tdm-formplugin"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String operateName;
        // The action id picks the localized operation name used as the title of a failure dialog.
        // Ids not listed here are ignored.
        if ("dispatchCalc".equals(evt.getActionId())) {
            operateName = ResManager.loadKDString("计算折旧", "AssetCardListPlugin_0","taxc-tdm-formplugin");
            closeCallBack(evt, operateName);
        } else if ("dispatchConfirm".equals(evt.getActionId())) {
            operateName = ResManager.loadKDString("确认折旧", "AssetCardListPlugin_1","taxc-tdm-formplugin");
            closeCallBack(evt, operateName);
        } else if ("autonew".equals(evt.getActionId())) {
            operateName = ResManager.loadKDString("自动生成", "AssetCardListPlugin_9","taxc-tdm-formplugin");
            closeCallBack(evt, operateName);
        } else if ("identifygeneralpolicy".equals(evt.getActionId())) {
            operateName = ResManager.loadKDString("一般政策识别", "AssetCardListPlugin_7","taxc-tdm-formplugin");
            closeCallBack(evt, operateName);
        } else if ("identifyaccelerationpolicy".equals(evt.getActionId())) {
            operateName = ResManager.loadKDString("加速折旧政策识别", "AssetCardListPlugin_8","taxc-tdm-formplugin");
            closeCallBack(evt, operateName);
        }
    }

    /**
     * Expects return data shaped as a map whose taskinfo entry is a JSON TaskInfo. That task's
     * data is itself a JSON map whose operateResult entry is a JSON OperationResult. The outcome
     * is only shown once the task has ended.
     */
    private void closeCallBack(ClosedCallBackEvent evt, String operateName) {

        if (EmptyCheckUtils.isNotEmpty(evt.getReturnData())) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtil.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map<String, Object> customs = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                        String operateResult = (String) customs.get("operateResult");
                        OperationResult operateResultObj = SerializationUtils.fromJsonString(operateResult, OperationResult.class);
                        if (operateResultObj.isSuccess()) {
                            this.getView().showSuccessNotification(operateResultObj.getMessage());
                        } else {
                            this.getView().showOperationResult(operateResultObj, operateName);
                        }
                    }
                }
            }
            // The refresh happens whenever any return data came back, even if it had no finished
            // task info. A dialog closed without return data leaves the list as is.
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        }
    }

    /**
     * Compares each card's book value, period count and method with its tax values. It stores an
     * overall flag and the list of difference codes, then saves all cards in one call.
     */
    private void policyConfirmationHandle(List<Object> successPkIds) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card"));
        for (DynamicObject object : objects) {
            BigDecimal assetsvalue = object.getBigDecimal("assetsvalue");
            BigDecimal taxbase = object.getBigDecimal("taxbase");
            String accdepreciationmethod = object.getString("accdepreciationmethod");
            DynamicObject taxdepreciation = object.getDynamicObject("taxdepreciation");
            String taxdepreciationName = "";
            // A card with no tax depreciation method compares as an empty name. So any non-empty
            // book method is then reported as a method difference.
            taxdepreciationName = taxdepreciation == null ? taxdepreciationName : taxdepreciation.getString("name");
            int accamortizationperiods = object.getInt("accamortizationperiods");
            int taxamortizationperiods = object.getInt("taxamortizationperiods");
            // compareTo ignores scale, so book value 100.00 and tax base 100 count as equal. The
            // card gets flag 0 only when value, periods and method all match; any single mismatch
            // gives 1.
            if (assetsvalue.compareTo(taxbase) == 0
                    && taxdepreciationName.equals(accdepreciationmethod)
                    && accamortizationperiods == taxamortizationperiods) {
                object.set("booktaxdifferent", "0");
            } else {
                object.set("booktaxdifferent", "1");
            }
            // The difference-type codes build a comma-wrapped list: 0 for value, 1 for periods,
            // 2 for method. For example, a value and a method difference give ",0,2,", a period
            // difference alone gives ",1,", and no difference leaves ",".
            String booktaxdifferenttype = ",";
            if (assetsvalue.compareTo(taxbase) != 0) {
                booktaxdifferenttype += "0,";
            }
            if (accamortizationperiods != taxamortizationperiods) {
                booktaxdifferenttype += "1,";
            }
            if (!taxdepreciationName.equals(accdepreciationmethod)) {
                booktaxdifferenttype += "2,";
            }

            object.set("booktaxdifferenttype", booktaxdifferenttype);
        }
        SaveServiceHelper.save(objects);
    }

    /**
     * Undoes policy confirmation. It blanks both difference fields and sets the depreciation
     * status to 0. It also zeroes the tax periods and all three tax depreciation amounts before
     * saving.
     */
    private void cancelPolicyconfirmationhandle(List<Object> successPkIds) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card"));
        for (DynamicObject object : objects) {
            object.set("booktaxdifferenttype", "");
            object.set("booktaxdifferent", "");
            object.set("depreciationstatus", "0");
            object.set("taxdepreciatedperiods", 0);
            object.set("taxsurplusdepperiods", 0);
            object.set("taxcurrentdepamount", BigDecimal.ZERO);
            object.set("taxthisyeardepamount", BigDecimal.ZERO);
            object.set("taxaccumulateddepamount", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(objects);
    }

    /**
     * Packs the selected ids, the validation messages and the policy kind into the job parameters.
     * The kind is general or acceleration, and the background task reads it to choose which
     * identification to run.
     */
    private void dispatch(List<Object> successPkIds, List<String> errorList, String method, String name, String caption, String callback) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("successPkIds", successPkIds);
        params.put("errorList", errorList);
        params.put("method", method);
        dispatch(params, name, caption, callback);
    }


    /**
     * Builds a realtime job that runs as the current user under this view's app, with a fresh
     * random id so each dispatch is a separate job. The callback argument becomes the close action
     * id. Because it equals the operation key, closedCallBack can match the finished job to its
     * label.
     */
    private void dispatch(Map<String, Object> customParams, String name, String caption, String callback) {
        String appId = this.getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(AutoGenerateTask.class.getName());
        jobInfo.setParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, callback);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // Lets the user send the progress form to the background and keep working. The close
        // callback still delivers the task result later.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(AssetTaxCardTaskClick.class.getName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }
}
