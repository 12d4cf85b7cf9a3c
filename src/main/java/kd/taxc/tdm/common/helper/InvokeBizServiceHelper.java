package kd.taxc.tdm.common.helper;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of other applications.
 */
public class InvokeBizServiceHelper {

    private static final String ISC_CLOUD = "isc";
    private static final String ISC_APP = "iscb";
    private static final String ISC_SERVICE = "IscServiceFlowService";

    /** Runs the method (e.g. "execute") of the integration cloud's service flow with that number. */
    public static Object invokeIscService(String methodName, String flowNumber, List<Object> params) throws Exception {
        return DispatchServiceHelper.invokeBizService(ISC_CLOUD, ISC_APP, ISC_SERVICE, methodName, flowNumber, params);
    }
}
