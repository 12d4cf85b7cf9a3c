package kd.taxc.tdm.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

/**
 * The current user's organisations and permissions on a page of the application; the tax base
 * module's getAllPermOrgs(view) is inherited.
 */
public class PermissionUtils extends kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils {

    /** The org view of the accounting organisations. */
    private static final String ACCOUNTING_VIEW = "10";

    /** The orgs where the current user holds the permission item of the view's entity. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String permItemId) {
        return getAllPermOrgs(view, entityId(view), permItemId);
    }

    /** The orgs where the current user holds the permission item of the entity in the view's app. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String permItemId) {
        return getAllPermOrgsByUserId(appId(view), entityId, permItemId, RequestContext.get().getCurrUserId());
    }

    /** Whether the current user holds the permission item of the view's entity. */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), appId(view), entityId(view), permItemId);
    }

    /** The accounting organisations where the current user may use the view's entity. */
    public static List<Long> getAccountingOrgIds(IFormView view) {
        return PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId(view), entityId(view), null, ACCOUNTING_VIEW).getData();
    }

    /** The current org when it is one of those accounting orgs, else the first of them; null when there is none. */
    public static Long getAccountingDefaultOrgId(IFormView view) {
        List<Long> orgIds = getAccountingOrgIds(view);
        long currentOrgId = RequestContext.get().getOrgId();
        if (orgIds.contains(currentOrgId)) {
            return currentOrgId;
        }
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }
}
