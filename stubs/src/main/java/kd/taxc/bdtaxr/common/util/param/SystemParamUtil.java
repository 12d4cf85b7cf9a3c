// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * App parameters (bos_app_parameter): a value per app and key, set for one organisation or, with
 * no organisation, for all of them.
 */
public class SystemParamUtil {

    private static final String PARAMETER = "bos_app_parameter";

    /**
     * The organisation's value of the app's parameter, else the app-wide one, else null; "true" and
     * "false" come back as Boolean.
     */
    public static Object getAppParameter(String appNumber, String key, long orgId) {
        QFilter filter = new QFilter("app", "=", appNumber).and("paramkey", "=", key);
        DynamicObject own = QueryServiceHelper.queryOne(PARAMETER, "paramvalue", new QFilter[]{filter, new QFilter("org", "=", orgId)});
        DynamicObject common = own != null ? own
                : QueryServiceHelper.queryOne(PARAMETER, "paramvalue", new QFilter[]{filter, QFilter.isNull("org")});
        if (common == null) {
            return null;
        }
        String value = common.getString("paramvalue");
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }
}
