package kd.taxc.tdm.formplugin.dataintegration.ierp.action;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.taxc.tdm.common.helper.InvokeBizServiceHelper;
import kd.taxc.tdm.formplugin.dataintegration.ierp.cache.DistributeCacheHelper;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.DataSyncTypeEnum;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.InputQueryFilterModel;
import kd.taxc.tdm.formplugin.dataintegration.ierp.util.DataSyncUtils;

/**
 * Builds what a data sync reads from the page's input, and starts the sync's service flow in the
 * integration cloud, which runs it in the background.
 */
public abstract class AbstractBuildFilterAction {

    private static final String METHOD_NAME = "asyncExecute";
    private static final String SUCCESS = "success";

    /** The filter of the sync, or null when there is nothing to sync. */
    public abstract InputQueryFilterModel buildFilterByInputParams(DynamicObjectCollection orgs, Date period, Long selectedDepreuse, List<Long> depreuseList);

    /**
     * Remembers the chosen depreciation use for the form, org and user, and starts the service flow
     * with the filter; a message of the flow other than "success" is thrown.
     */
    public void asyncExecuteServiceFlow(InputQueryFilterModel model, DataSyncTypeEnum typeEnum, Long selectedDepreuse, List<Long> dynamicParams) throws Exception {
        DistributeCacheHelper.getDistributeSessionlessCache().put(DataSyncUtils.getCacheKey(typeEnum.getFormId()), String.valueOf(selectedDepreuse));
        Map<String, Object> params = new HashMap<>(8);
        params.put("formid", typeEnum.getFormId());
        params.put("org", model.getOrg());
        params.put("period", model.getPeriod());
        params.put("depreuse", dynamicParams);
        params.put("assetbook", model.getAssetbook());
        Object result = InvokeBizServiceHelper.invokeIscService(METHOD_NAME, typeEnum.getServiceFlowNumber(), Collections.singletonList(params));
        JSONObject output = result == null ? null : JSONObject.parseObject(JSONObject.toJSONString(result)).getJSONObject("output");
        String resultmsg = output == null ? null : output.getString("resultmsg");
        if (StringUtils.isNotBlank(resultmsg) && !SUCCESS.equals(resultmsg)) {
            throw new KDBizException(resultmsg);
        }
    }
}
