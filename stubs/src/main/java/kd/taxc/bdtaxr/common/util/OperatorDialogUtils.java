// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the platform's operation log.
 */
public class OperatorDialogUtils {

    public static final String LOG_ENTITY = "bos_log_operation";

    /**
     * Writes one log row: the app (its number or tax name), the form or entity, the operation and
     * its description, for the current user and organisation; the row's createtime is the time.
     */
    public static void operateDialog(String app, String formId, String opName, String opDescription) {
        RequestContext context = RequestContext.get();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizapp", app);
        log.set("bizobj", formId);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("user", context.getCurrUserId());
        log.set("org", context.getOrgId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
