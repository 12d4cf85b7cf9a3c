// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * Picks the organisation a page starts with.
 */
public class OrgCheckUtil {

    /**
     * The preferred org (usually the current one) when it is among the permitted org rows (with
     * "id"), else the first permitted one; null when none is permitted. The caller sets it on the view.
     */
    public static Long setDefaultOrg(IFormView view, Long preferredOrgId, DynamicObjectCollection permittedOrgs) {
        if (permittedOrgs == null || permittedOrgs.isEmpty()) {
            return null;
        }
        for (DynamicObject org : permittedOrgs) {
            if (preferredOrgId != null && org.getLong("id") == preferredOrgId) {
                return preferredOrgId;
            }
        }
        return permittedOrgs.get(0).getLong("id");
    }
}
