package kd.taxc.tdm.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

/**
 * Operation log of the application's own entities.
 */
public class AppLogUtils {

    private static final String APP_ID = "tdm";

    /**
     * Logs the operation on the entity for the current user, under the app its design names
     * (this application when the entity has no design).
     */
    public static void addLog(String entityNumber, String opName, String opDescription) {
        String app = EntityMetadataCache.exists(entityNumber)
                ? EntityMetadataCache.getDataEntityType(entityNumber).getAppId() : APP_ID;
        OperatorDialogUtils.operateDialog(app, entityNumber, opName, opDescription);
    }
}
