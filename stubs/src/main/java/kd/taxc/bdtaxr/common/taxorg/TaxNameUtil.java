// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The name under which a tax application appears, e.g. in the operation log.
 */
public class TaxNameUtil {

    /**
     * The name of the application (bos_devportal_bizapp) whose number, or id, is appId; appId itself
     * when the store knows no such application.
     */
    public static String getTaxName(String appId) {
        if (StringUtils.isBlank(appId)) {
            return appId;
        }
        QFilter filter = new QFilter("number", "=", appId);
        if (StringUtils.isNumeric(appId)) {
            filter = filter.or(new QFilter("id", "=", Long.parseLong(appId)));
        }
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name", new QFilter[]{filter});
        return app == null || StringUtils.isBlank(app.getString("name")) ? appId : app.getString("name");
    }
}
