package kd.taxc.tdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amount helpers: the tax base's null-safe arithmetic plus rounding.
 */
public class BigDecimalUtil extends kd.taxc.bdtaxr.common.util.number.BigDecimalUtil {

    /** The amount rounded half up to the scale; null stays null. */
    public static BigDecimal setScale(BigDecimal value, int scale) {
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }
}
