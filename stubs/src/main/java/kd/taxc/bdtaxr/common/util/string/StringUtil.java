// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.util.string;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The platform's null-safe string checks (isEmpty, isBlank, equals, equalsIgnoreCase ...) plus
 * the ones the tax base adds.
 */
public class StringUtil extends StringUtils {

    /** False when either text is null. */
    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }
}
