// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The organisations a user may work in, answered by the platform's permission service.
 */
public class PermissionUtils {

    /** Temporary files and the permission (app, entity, permission item) that downloading each needs. */
    private static final Map<String, String[]> TEMP_FILE_PERMISSIONS = new ConcurrentHashMap<>();

    /** The orgs where the current user may use the view's entity at all. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgsByUserId(appId(view), entityId(view), null, RequestContext.get().getCurrUserId());
    }

    /**
     * The enabled orgs where the user holds the permission item of the entity (no item: the entity
     * as a whole), listed one by one in a list the caller may change.
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityId, String permItemId, long userId) {
        HasPermOrgResult userOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
        List<Long> candidates = userOrgs.getHasPermOrgs();
        if (userOrgs.hasAllOrgPerm()) {
            candidates = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})) {
                candidates.add(org.getLong("id"));
            }
        }
        List<Long> permitted = new ArrayList<>();
        for (Long orgId : candidates) {
            if (PermissionServiceHelper.checkPermission(userId, orgId, appId, entityId, permItemId) == 1) {
                permitted.add(orgId);
            }
        }
        return new HasPermOrgResult(false, permitted);
    }

    /** Registers the permission that downloading the temporary file at the url needs. */
    public static void putTempFilePermissionCache(String url, String appId, String entityNumber, String permItemId) {
        if (StringUtils.isNotBlank(url)) {
            TEMP_FILE_PERMISSIONS.put(url, new String[]{appId, entityNumber, permItemId});
        }
    }

    /** The view's application: its show parameter's, else the one its entity belongs to. */
    protected static String appId(IFormView view) {
        if (view == null) {
            return null;
        }
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId) && EntityMetadataCache.exists(view.getEntityId())) {
            appId = EntityMetadataCache.getDataEntityType(view.getEntityId()).getAppId();
        }
        return appId;
    }

    protected static String entityId(IFormView view) {
        return view == null ? null : view.getEntityId();
    }
}
