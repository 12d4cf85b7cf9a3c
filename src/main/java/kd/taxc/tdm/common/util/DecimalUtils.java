package kd.taxc.tdm.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Formats of amounts.
 */
public class DecimalUtils {

    /** The number with thousands separators and its own decimals ("12345.6" gives "12,345.6"); other text as it is. */
    public static String formatMicrometer(String number) {
        if (number == null || number.trim().isEmpty()) {
            return number;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(number.trim());
        } catch (NumberFormatException e) {
            return number;
        }
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(Math.max(value.scale(), 0));
        format.setMaximumFractionDigits(Math.max(value.scale(), 0));
        return format.format(value);
    }
}
