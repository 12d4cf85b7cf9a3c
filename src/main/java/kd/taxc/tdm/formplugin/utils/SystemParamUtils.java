package kd.taxc.tdm.formplugin.utils;

import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * 应用参数：每个应用、参数键一个值（bos_app_parameter 中不指定组织的那一行）。
 */
public class SystemParamUtils extends SystemParamUtil {

    /** The app-wide value of the app's parameter, null when it is not set; "true" and "false" come back as Boolean. */
    public static Object getAppParameter(String appNumber, String key) {
        return getAppParameter(appNumber, key, 0L);
    }
}
