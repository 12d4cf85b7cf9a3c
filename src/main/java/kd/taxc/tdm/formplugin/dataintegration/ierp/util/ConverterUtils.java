package kd.taxc.tdm.formplugin.dataintegration.ierp.util;

/**
 * Null-safe conversions and checks of the values the data sync reads.
 */
public class ConverterUtils {

    /** False when either text is null. */
    public static boolean endsWith(String text, String suffix) {
        return text != null && suffix != null && text.endsWith(suffix);
    }
}
