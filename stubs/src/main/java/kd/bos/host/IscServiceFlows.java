// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the integration cloud's service flow service (isc): it accepts the start of a flow
 * by its number, shows the call and answers {"output": {"resultmsg": ...}}: the result message of
 * the flow's isc_service_flow row. A call of a flow with no loaded row (or without a flow number)
 * fails, as no such flow exists.
 */
public final class IscServiceFlows {

    private IscServiceFlows() {
    }

    public static Object invoke(String methodName, Object... params) {
        Object flowNumber = params.length > 0 ? params[0] : null;
        DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "resultmsg", new QFilter[]{new QFilter("number", "=", flowNumber)});
        if (flow == null) {
            throw new KDException("服务流“" + flowNumber + "”不存在");
        }
        Object input = params.length > 1 ? params[1] : null;
        Screen.show("[isc] " + methodName + " " + flowNumber + " " + JSON.toJSONString(input, SerializerFeature.MapSortField));
        Map<String, Object> result = new HashMap<>();
        result.put("output", Collections.singletonMap("resultmsg", flow.getString("resultmsg")));
        return result;
    }

    /** Whether the stand-in answers the service. */
    public static boolean serves(String cloudId, String serviceName) {
        return "isc".equals(cloudId) && "IscServiceFlowService".equals(serviceName);
    }
}
