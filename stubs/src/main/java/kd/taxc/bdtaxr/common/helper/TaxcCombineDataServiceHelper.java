// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

/**
 * Data that combines several platform services.
 */
public class TaxcCombineDataServiceHelper {

    /** The orgs of the org view where the user holds the permission item of the entity. */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(long userId, String appId, String entityId, String permItemId, String viewNumber) {
        return PermDataServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId, viewNumber);
    }
}
