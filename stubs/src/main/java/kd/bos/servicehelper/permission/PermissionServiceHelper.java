// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permissions, answered from the store: a user may do everything in every enabled organisation
 * (bos_org) unless a row of perm_userdeny takes it away. A deny row names the user and optionally
 * the org, the entity and the permission item; an empty one of these means "all".
 */
public class PermissionServiceHelper {

    private static final String DENY = "perm_userdeny";

    /**
     * The enabled orgs, less those denied to the user as a whole (a deny row with an org and no
     * entity). The flag is not modelled.
     */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean flag) {
        List<Long> denied = new ArrayList<>();
        for (DynamicObject row : denyRows(userId)) {
            if (row.getLong("orgid") != 0L && isBlank(row.getString("entity"))) {
                denied.add(row.getLong("orgid"));
            }
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})) {
            long orgId = org.getLong("id");
            if (!denied.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }

    /** 1 when the user holds the permission item of the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        for (DynamicObject row : denyRows(userId)) {
            boolean orgMatches = row.getLong("orgid") == 0L || row.getLong("orgid") == orgId;
            if (orgMatches && covers(row, entityNum, permItemId)) {
                return 0;
            }
        }
        return 1;
    }

    /** Whether the user holds the permission item of the entity regardless of org. */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        for (DynamicObject row : denyRows(userId)) {
            if (row.getLong("orgid") == 0L && covers(row, entityNum, permItemId)) {
                return false;
            }
        }
        return true;
    }

    private static boolean covers(DynamicObject denyRow, String entityNum, String permItemId) {
        String entity = denyRow.getString("entity");
        String permItem = denyRow.getString("permitem");
        return (isBlank(entity) || entity.equals(entityNum)) && (isBlank(permItem) || permItem.equals(permItemId));
    }

    private static DynamicObjectCollection denyRows(long userId) {
        return QueryServiceHelper.query(DENY, "org.id orgid, entity, permitem", new QFilter[]{new QFilter("user", "=", userId)});
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
