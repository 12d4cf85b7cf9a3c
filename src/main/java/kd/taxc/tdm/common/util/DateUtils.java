package kd.taxc.tdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * Date helpers of the tax data management application.
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" for a date without time.
     */
    public static Date stringToDate(String text) {
        String pattern = text.trim().length() > YYYY_MM_DD.length() ? YYYY_MM_DD_HH_MM_SS : YYYY_MM_DD;
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
