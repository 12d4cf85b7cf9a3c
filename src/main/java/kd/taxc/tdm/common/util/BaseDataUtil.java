package kd.taxc.tdm.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Defaults of basedata fields on the pages of the application.
 */
public class BaseDataUtil {

    /**
     * The id of the current organisation when the user may use the view's entity there, else null
     * (no default: the page is left to the organisations the user is permitted).
     */
    public static Long getDefaultOrg(IFormView view) {
        long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(view);
        if (permOrgs == null) {
            return null;
        }
        List<Long> orgIds = permOrgs.getHasPermOrgs();
        return permOrgs.hasAllOrgPerm() || orgIds != null && orgIds.contains(orgId) ? Long.valueOf(orgId) : null;
    }
}
