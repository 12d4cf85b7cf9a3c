// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The organisation lists of the org trees and pickers.
 */
public class TreeUtils {

    /**
     * The enabled permitted orgs as rows of bos_org (id, number, name) in number order; with
     * taxOrgOnly, only those that are tax organisations (have a bastax_taxorg record).
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean taxOrgOnly) {
        if (permOrgs == null) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("enable", "=", "1");
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("id", "in", permOrgs.getHasPermOrgs());
        }
        if (taxOrgOnly) {
            List<Long> taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[0]).stream()
                    .map(row -> row.getLong("org")).collect(Collectors.toList());
            filter.and("id", "in", taxOrgs);
        }
        return QueryServiceHelper.query("bos_org", "id, number, name", new QFilter[]{filter}, "number");
    }
}
