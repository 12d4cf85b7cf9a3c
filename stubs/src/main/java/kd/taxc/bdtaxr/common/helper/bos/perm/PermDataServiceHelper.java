// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

/**
 * Permissions of users, answered by the platform's permission service.
 */
public class PermDataServiceHelper {

    /** Data true when the user holds the permission item of the entity in the org. */
    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityId, String permItemId) {
        return TaxResult.success(PermissionServiceHelper.checkPermission(userId, orgId, appId, entityId, permItemId) == 1);
    }

    /**
     * The orgs of the org view (bos_org_structure rows whose view is the view number) where the user
     * holds the permission item of the entity.
     */
    public static TaxResult<List<Long>> getAllPermOrgs(Long userId, String appId, String entityId, String permItemId, String viewNumber) {
        Set<Long> inView = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[]{new QFilter("view", "=", Long.parseLong(viewNumber))}).stream()
                .map(row -> row.getLong("org")).collect(Collectors.toSet());
        List<Long> orgIds = PermissionUtils.getAllPermOrgsByUserId(appId, entityId, permItemId, userId).getHasPermOrgs().stream()
                .filter(inView::contains).collect(Collectors.toList());
        return TaxResult.success(orgIds);
    }
}
