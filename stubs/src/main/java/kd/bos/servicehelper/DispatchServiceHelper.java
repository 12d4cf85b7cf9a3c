// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper;

import kd.bos.exception.KDException;

/** Calls a service of another application. No other application runs beside this one, but the integration cloud's service flows are stood in for. */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (kd.bos.host.IscServiceFlows.serves(cloudId, serviceName)) {
            return kd.bos.host.IscServiceFlows.invoke(methodName, params);
        }
        throw new KDException("service not found: " + cloudId + "." + appId + "." + serviceName + "." + methodName);
    }
}
