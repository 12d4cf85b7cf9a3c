// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

/**
 * The name under which a tax application appears, e.g. in the operation log.
 */
public class TaxNameUtil {

    /** The name of the application whose number is appId; appId itself when there is no such application. */
    public static String getTaxName(String appId) {
        if (StringUtils.isBlank(appId)) {
            return appId;
        }
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        return app == null || StringUtils.isBlank(app.getName()) ? appId : app.getName();
    }
}
