/*
 * Starts background data synchronization from a form view and reports the outcome through view
 * notifications. One public entry point builds a query filter through an action chosen by the sync
 * type and runs that action's service flow asynchronously, optionally narrowing the run to a
 * cached depreuse id first. The other entry point packages the form's parameters and calls an
 * integration service flow directly, then interprets the returned result message. Errors raised
 * while running a flow are logged and shown as error notifications rather than rethrown.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tdm.common.helper.InvokeBizServiceHelper;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.formplugin.dataintegration.ierp.action.AbstractBuildFilterAction;
import kd.taxc.tdm.formplugin.dataintegration.ierp.cache.DistributeCacheHelper;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.DataSyncTypeEnum;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.DataSyncTypeForEasEnum;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.InputQueryFilterModel;
import kd.taxc.tdm.formplugin.dataintegration.ierp.plugin.FaAssetDataSyncPlugin;
import kd.taxc.tdm.formplugin.dataintegration.ierp.util.DataSyncUtils;

/**
 * 服务流启动帮助类
 */
public class ServiceFlowServiceHelper {
    /**
     * Entries are logged under FaAssetDataSyncPlugin's logger name, not this class's.
     */
    private static Log logger = LogFactory.getLog(FaAssetDataSyncPlugin.class);

    private static void startServiceFlow(DynamicObjectCollection orgs, Date period, List<Long> dynamicParams, Long selectedDepreuse, List<Long> depreuseList, DataSyncTypeEnum dataSyncTypeEnum, IFormView view) {
        // The action class is resolved by name from the sync type and instantiated on each call.
        AbstractBuildFilterAction buildFilterAction = (AbstractBuildFilterAction)TypesContainer.createInstance(DataSyncTypeEnum.getInstanceNameByType(dataSyncTypeEnum.getType()));
        InputQueryFilterModel queryFilterModel = buildFilterAction.buildFilterByInputParams(orgs, period, selectedDepreuse, depreuseList);
        // A null filter model, or one rejected by checkQueryFilterMeetExecuteConditions, ends the
        // call here without triggering a flow or a success message.
        Optional.ofNullable(queryFilterModel)
                .filter(filterModel -> DataSyncUtils.checkQueryFilterMeetExecuteConditions(filterModel,view,true))
                .ifPresent(value -> {
                    try {
                        // Only failures from this asynchronous trigger are caught. Exceptions from
                        // building the filter propagate to the caller.
                        buildFilterAction.asyncExecuteServiceFlow(value,dataSyncTypeEnum,selectedDepreuse,dynamicParams);
                        view.showSuccessNotification(ResManager.loadKDString("已触发后台数据同步。", "ServiceFlowServiceHelper_0", "taxc-tdm-formplugin", new Object[0]));
                    } catch (Exception e) {
                        logger.error("execute error:"+e);
                        view.showErrorNotification("execute error:"+e.getMessage());
                    }
                });
    }

    public static void startServiceFlow(DynamicObjectCollection orgs, Date period, List<Long> dynamicParams, Long selectedDepreuse, List<Long> depreuseList, DataSyncTypeEnum dataSyncTypeEnum, IFormView view, boolean executeAll) {
        // With executeAll set, a depreuse id cached under the form's key overrides the caller's
        // choice, but only if depreuseList contains it. For example, cached "101" with list [100,
        // 101] runs only 101, while cached "102" leaves the inputs unchanged.
        if(executeAll){
            String value = (String)DistributeCacheHelper.getDistributeSessionlessCache().get(DataSyncUtils.getCacheKey(dataSyncTypeEnum.getFormId()));
            if(EmptyCheckUtils.isNotEmpty(value)){
                // A non-numeric cached value makes parseLong throw NumberFormatException here,
                // before any flow starts.
                Long tempValue = Long.parseLong(value);
                if (depreuseList.contains(tempValue)) {
                    dynamicParams = Collections.singletonList(tempValue);
                    selectedDepreuse = tempValue;
                }
            }

        }
        startServiceFlow(orgs, period, dynamicParams, selectedDepreuse, depreuseList, dataSyncTypeEnum, view);
    }

    public static void startServiceFlow(String formId, DynamicObjectCollection orgs, Date period, IFormView view) {
        // 从页面上直接获取服务流需要的入参
        Map<String,Object> paramMap = DataSyncUtils.packageParams(formId,orgs,period);
        String flowNumber = DataSyncTypeForEasEnum.getServiceFlowNumber(formId);
        // Without a configured flow number the call returns after an info log and shows the user
        // no notification.
        if(StringUtils.isEmpty(flowNumber)){
            logger.info("startServiceFlow fail: serviceFlowNumber is empty.");
            return;
        }
        String methodName = DataSyncTypeForEasEnum.getMethodName(formId);
        try {
            List<Object> params = new ArrayList<>();
            params.add(paramMap);
            Object resultobj = InvokeBizServiceHelper.invokeIscService(methodName,flowNumber,params);
            if (resultobj != null) {
                // The result is round-tripped through JSON into a map, so the nested
                // output.resultmsg can be read whatever type the service returned.
                Map<String,Object> resultmap = JSONObject.parseObject(JSONObject.toJSONString(resultobj),HashMap.class);
                String resultmsg = (String)((Map<String, Object>)resultmap.get("output")).get("resultmsg");

                // A null result, a blank message or "success" falls through to the success
                // notification; any other text is shown as a tip.
                if (StringUtils.isNotBlank(resultmsg) && !"success".equals(resultmsg)){
                    view.showTipNotification(resultmsg);
                    return;
                }
            }
            view.showSuccessNotification(ResManager.loadKDString("已触发后台数据同步。", "ServiceFlowServiceHelper_0", "taxc-tdm-formplugin", new Object[0]));
        }catch (Exception ex){
            // Covers both the service call and the result parsing. The exception message is shown
            // to the user inside the localized failure text.
            logger.error("startServiceFlow error:",ex);
            view.showErrorNotification(String.format(ResManager.loadKDString("同步失败：%s。", "ServiceFlowServiceHelper_1", "taxc-tdm-formplugin", new Object[0]), ex.getMessage()));
        }

    }

}
