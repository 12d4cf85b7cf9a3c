package kd.taxc.tdm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Emptiness checks (as EmptyCheckUtils) and conversions of loosely typed values: page cache
 * texts, custom parameters and JSON numbers.
 */
public class ObjectUtils extends EmptyCheckUtils {

    /** The value as a Long: a number, or the text of one; null for no value or blank text. */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /** Each value as a Long, leaving out those without one; empty for no list. */
    public static List<Long> toLongList(List<?> values) {
        List<Long> longs = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                Long id = toLong(value);
                if (id != null) {
                    longs.add(id);
                }
            }
        }
        return longs;
    }
}
