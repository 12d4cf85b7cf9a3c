// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Organisation relations (bos_org_orgrelation): an accounting organisation (fromorg) entrusts its
 * taxes to tax organisations (toorg) by relations of the type numbered "orgunit2tax"
 * (bos_org_typerelation); one of them may be its default.
 */
public class OrgRelationDataServiceHelper {

    private static final String RELATION = "bos_org_orgrelation";
    private static final String ACCOUNT_TO_TAX = "orgunit2tax";

    /** The ids of the tax organisations the accounting organisation entrusts; fails with an empty list when none. */
    public static TaxResult<List<Long>> getTaxcOrgIdByAccountingOrgId(Long accountingOrgId) {
        List<Long> taxOrgIds = new ArrayList<>();
        for (DynamicObject relation : accountToTax(accountingOrgId, false)) {
            if (!taxOrgIds.contains(relation.getLong("toorg"))) {
                taxOrgIds.add(relation.getLong("toorg"));
            }
        }
        if (taxOrgIds.isEmpty()) {
            return TaxResult.fail(ResManager.loadKDString("核算组织没有委托的税务组织，请维护业务单元协作关系。", "OrgRelationDataServiceHelper_0",
                    "taxc-bdtaxr-common", new Object[0]), taxOrgIds);
        }
        return TaxResult.success(taxOrgIds);
    }

    /**
     * The accounting organisation's relations to tax organisations: "success" and "data", a list of
     * {"orgId": tax org id, "isDefault": whether it is the default}. With onlyEnabled, relations that
     * are disabled or lead to a disabled organisation are left out.
     */
    public static Map<String, Object> getOrgRelationAccountToTax(Long accountOrgId, boolean onlyEnabled) {
        List<HashMap<String, Object>> orgs = new ArrayList<>();
        for (DynamicObject relation : accountToTax(accountOrgId, onlyEnabled)) {
            HashMap<String, Object> org = new HashMap<>();
            org.put("orgId", relation.getLong("toorg"));
            org.put("isDefault", relation.getBoolean("isdefault"));
            orgs.add(org);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", orgs);
        return result;
    }

    private static DynamicObjectCollection accountToTax(Long accountOrgId, boolean onlyEnabled) {
        if (accountOrgId == null || accountOrgId == 0L) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("typerelation.number", "=", ACCOUNT_TO_TAX).and("fromorg", "=", accountOrgId);
        if (onlyEnabled) {
            filter.and("enable", "=", "1").and("toorg.enable", "=", "1");
        }
        return QueryServiceHelper.query(RELATION, "toorg, isdefault", new QFilter[]{filter}, "id");
    }
}
