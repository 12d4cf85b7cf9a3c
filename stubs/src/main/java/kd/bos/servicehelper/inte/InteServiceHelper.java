// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    /** The user's date format; every user of the stand-in has the standard one. */
    public static String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
