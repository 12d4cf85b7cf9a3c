package kd.taxc.tdm.common.util;

/**
 * String checks of the tax data management application: the tax base's ones plus those the
 * application adds.
 */
public class StringUtil extends kd.taxc.bdtaxr.common.util.string.StringUtil {

    /** False when either text is null. */
    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    /** True when every text is not blank (and there is at least one). */
    public static boolean isNoneBlank(String... texts) {
        if (texts == null || texts.length == 0) {
            return false;
        }
        for (String text : texts) {
            if (isBlank(text)) {
                return false;
            }
        }
        return true;
    }
}
