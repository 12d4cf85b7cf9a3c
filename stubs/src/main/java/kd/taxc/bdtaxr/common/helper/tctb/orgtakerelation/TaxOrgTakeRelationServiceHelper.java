// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Take relations (tctb_org_takerelation, 取数关系): the accounting organisations whose data a tax
 * organisation takes, each relation valid from its effective date to its expiry date (open when
 * empty).
 */
public class TaxOrgTakeRelationServiceHelper {

    private static final String RELATION = "tctb_org_takerelation";

    /** The accounting organisations that the tax organisations take from at some time of the range. */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date from, Date to) {
        List<Long> accountOrgIds = new ArrayList<>();
        if (taxOrgIds == null || taxOrgIds.isEmpty()) {
            return accountOrgIds;
        }
        QFilter filter = new QFilter("taxorg", "in", taxOrgIds).and("enable", "=", "1")
                .and(new QFilter("effectivedate", "<=", to).or(QFilter.isNull("effectivedate")))
                .and(new QFilter("expirydate", ">=", from).or(QFilter.isNull("expirydate")));
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "accountorg", new QFilter[]{filter})) {
            if (!accountOrgIds.contains(relation.getLong("accountorg"))) {
                accountOrgIds.add(relation.getLong("accountorg"));
            }
        }
        return accountOrgIds;
    }
}
