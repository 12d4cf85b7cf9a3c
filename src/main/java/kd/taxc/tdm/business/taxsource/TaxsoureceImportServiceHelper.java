package kd.taxc.tdm.business.taxsource;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks of the tax source imports against the basedata they refer to.
 */
public class TaxsoureceImportServiceHelper {

    /** The reduction codes (减免性质代码) are tax assist data. */
    private static final String DEDUCTION = "tpo_tcvat_assist";

    /** Whether a reduction code exists that may be picked: audited and enabled. */
    public static boolean isExistDeduction(String deductionCode) {
        if (StringUtils.isBlank(deductionCode)) {
            return false;
        }
        QFilter filter = new QFilter("number", "=", deductionCode).and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.exists(DEDUCTION, new QFilter[]{filter});
    }
}
