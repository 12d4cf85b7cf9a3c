// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.resource;

/**
 * Gives a message in the current language: here its Chinese text, with the arguments formatted in.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
