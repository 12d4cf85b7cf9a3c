package kd.taxc.tdm.business.depreciation.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tdm.business.depreciation.AutoGenerateAssetCardService;
import kd.taxc.tdm.common.util.ObjectUtils;

/**
 * The background job of the asset tax cards: method "general" or "acceleration" identifies the
 * policies of the cards successPkIds (errorList: the operation's messages, counted as failed),
 * "generate" makes the cards of the accounting org orgid. The result goes back as
 * {"operateResult": the OperationResult as JSON}.
 */
public class AutoGenerateTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String method = (String) map.get("method");
        OperationResult result;
        if ("generate".equals(method)) {
            result = AutoGenerateAssetCardService.generate(ObjectUtils.toLong(map.get("orgid")));
        } else {
            List<Object> pkIds = new ArrayList<>(ObjectUtils.toLongList((List<?>) map.get("successPkIds")));
            List<String> errorList = map.get("errorList") == null ? new ArrayList<>() : (List<String>) map.get("errorList");
            boolean acceleration = "acceleration".equals(method);
            Map<String, Object> validateMap = acceleration ? AutoGenerateAssetCardService.identifyAccelerationPolicy(pkIds)
                : AutoGenerateAssetCardService.identifyGeneralPolicy(pkIds);
            ((List<String>) validateMap.get("errorMsgList")).addAll(errorList);
            int total = pkIds.size() + errorList.size();
            result = acceleration ? AutoGenerateAssetCardService.getAccelerationOperationResult(total, validateMap)
                : AutoGenerateAssetCardService.getGeneralOperationResult(total, validateMap);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("operateResult", SerializationUtils.toJsonString(result));
        feedbackCustomdata(data);
    }
}
