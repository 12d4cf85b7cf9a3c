// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The tax organisations (bastax_taxorg): an org is one when it has an enabled record there.
 */
public class TaxcOrgDataServiceHelper {

    /** Data true when the org is an enabled tax organisation. */
    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(Long orgId) {
        boolean exists = orgId != null && QueryServiceHelper.exists("bastax_taxorg",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", "1")});
        return TaxResult.success(exists);
    }
}
