// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Null-safe arithmetic on amounts given as numbers, texts or nothing.
 */
public class BigDecimalUtil {

    /** The amount, null for null or blank text. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /** dividend / divisor at the scale, half up; null when either is missing or the divisor is zero. */
    public static BigDecimal divideObject(Object dividend, Object divisor, int scale) {
        BigDecimal a = toBigDecimal(dividend);
        BigDecimal b = toBigDecimal(divisor);
        if (a == null || b == null || b.signum() == 0) {
            return null;
        }
        return a.divide(b, scale, RoundingMode.HALF_UP);
    }

    /** a - b, a missing side counting as zero. */
    public static BigDecimal subtractObject(Object a, Object b) {
        BigDecimal left = toBigDecimal(a);
        BigDecimal right = toBigDecimal(b);
        return (left == null ? BigDecimal.ZERO : left).subtract(right == null ? BigDecimal.ZERO : right);
    }
}
