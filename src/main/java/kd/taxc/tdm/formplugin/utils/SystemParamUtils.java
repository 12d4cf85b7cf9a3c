package kd.taxc.tdm.formplugin.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数：每个应用、参数键一个值（bos_app_parameter 中不指定组织的那一行）。
 */
public class SystemParamUtils {

    private static final String APP_PARAMETER = "bos_app_parameter";

    /** The app-wide value of the app's parameter, null when it is not set; "true" and "false" come back as Boolean. */
    public static Object getAppParameter(String appNumber, String key) {
        QFilter filter = new QFilter("app", "=", appNumber).and("paramkey", "=", key).and(QFilter.isNull("org"));
        DynamicObject parameter = QueryServiceHelper.queryOne(APP_PARAMETER, "paramvalue", filter.toArray());
        if (parameter == null) {
            return null;
        }
        String value = parameter.getString("paramvalue");
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }
}
