// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.bd.currency;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Currencies of the platform (bd_currency).
 */
public class CurrencyDataServiceHelper {

    /** The currency record with the id; fails with no data when there is none. */
    public static TaxResult<DynamicObject> querySingleCurrencyById(Long id) {
        DynamicObject currency = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "bd_currency");
        if (currency == null) {
            return TaxResult.fail(String.format(ResManager.loadKDString("币别%s不存在。", "CurrencyDataServiceHelper_0",
                    "taxc-bdtaxr-common", new Object[0]), id), null);
        }
        return TaxResult.success(currency);
    }
}
