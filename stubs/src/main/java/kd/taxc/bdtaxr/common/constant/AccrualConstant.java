// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.constant;

/**
 * Constants of tax accrual (计提).
 */
public class AccrualConstant {

    /** Id of the Chinese tax system (中国税制), whose provision plans the tax data management uses. */
    public static final Long TAXSYSTEM_CHINA = 1L;
}
