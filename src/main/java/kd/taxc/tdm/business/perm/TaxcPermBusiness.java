package kd.taxc.tdm.business.perm;

import java.util.List;

import kd.taxc.tdm.common.util.PermissionUtils;

/**
 * Permissions of the tax applications' users.
 */
public class TaxcPermBusiness {

    /** The orgs where the user holds the permission item of the app's entity. */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        return PermissionUtils.getAllPermOrgsByUserId(appId, entityId, permItemId, userId).getHasPermOrgs();
    }
}
