// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.constant;

/**
 * Ids of the base tax categories (税种) that the provision sharing plans are kept for.
 */
public class BaseTaxCategory {

    /** 房产税 */
    public static final Long FCS = 6L;
    /** 城镇土地使用税 */
    public static final Long CZTDSYS = 7L;
    /** 车船税 */
    public static final Long CCS = 8L;
}
