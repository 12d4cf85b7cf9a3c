// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper;

import kd.bos.exception.KDException;

/** Calls a service of another application. No other application runs beside this one. */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        throw new KDException("service not found: " + cloudId + "." + appId + "." + serviceName + "." + methodName);
    }
}
