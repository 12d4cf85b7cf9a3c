// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper;

import kd.bos.host.OutsideServices;

/**
 * Calls a service of another application. No other application runs beside this one: the
 * stand-ins of the outside services answer the calls they know, any other call fails.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return OutsideServices.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
