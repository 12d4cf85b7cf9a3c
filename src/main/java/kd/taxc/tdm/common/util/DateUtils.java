package kd.taxc.tdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

import kd.bos.exception.KDBizException;

/**
 * Date helpers of the tax data management application: the tax base's ones plus those the
 * application adds.
 */
public class DateUtils extends kd.taxc.bdtaxr.common.util.date.DateUtils {

    public static final String YYYYMM_CHINESE = "yyyy年MM月";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    /** How Date.toString writes a date, as a map value printed with String.valueOf reads. */
    private static final String DATE_TO_STRING = "EEE MMM dd HH:mm:ss zzz yyyy";
    /** Longer digit strings are milliseconds, not "yyyyMMdd". */
    private static final int YYYYMMDD_LENGTH = 8;

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" for a date without time; no text gives null.
     */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String pattern = text.trim().length() > YYYY_MM_DD.length() ? YYYY_MM_DD_HH_MM_SS : YYYY_MM_DD;
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Parses the whole text in the pattern; anything else is an error. */
    public static Date stringToDate(String text, String pattern) {
        return stringToDate2(text, pattern);
    }

    /**
     * Parses a date however it was written: the patterns stringToDate2 reads, milliseconds since
     * 1970, or Date.toString. No date (null, blank or "null") gives null.
     */
    public static Date stringToDateInAnyFormat(String text) {
        if (text == null || text.trim().isEmpty() || "null".equalsIgnoreCase(text.trim())) {
            return null;
        }
        String value = text.trim();
        if (value.length() > YYYYMMDD_LENGTH && value.chars().allMatch(Character::isDigit)) {
            return new Date(Long.parseLong(value));
        }
        try {
            return new SimpleDateFormat(DATE_TO_STRING, Locale.US).parse(value);
        } catch (ParseException e) {
            return stringToDate2(value);
        }
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return format(getFirstDateOfMonth(date), pattern);
    }

    /** The first day of the date's quarter at 00:00:00. */
    public static Date getFirstDateOfSeason(Date date) {
        if (date == null) {
            return null;
        }
        LocalDate day = toLocalDate(date);
        return toDate(LocalDate.of(day.getYear(), (day.getMonthValue() - 1) / 3 * 3 + 1, 1));
    }

    /** The last day of the date's quarter at 23:59:59, as getLastDateOfMonth. */
    public static Date getLastDateOfSeason(Date date) {
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    public static int getMonthOfDate(Date date) {
        return toLocalDate(date).getMonthValue();
    }

    public static int getDayOfDate(Date date) {
        return toLocalDate(date).getDayOfMonth();
    }

    /**
     * How many months the range covers, its first and its last month both counted: 2023-01-01 to
     * 2023-12-31 gives 12, two dates of one month 1. This hides the tax base's getMonthDiff, which
     * counts the months between the two (11 and 0 for the same dates).
     */
    public static int getMonthDiff(Date start, Date end) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getMonthDiff(start, end) + 1;
    }

    public static Date addDay(Date date, int days) {
        return date == null ? null : toDate(toLocalDateTime(date).plusDays(days));
    }

    /** The same day at 00:00:00. */
    public static Date trunc(Date date) {
        return date == null ? null : toDate(toLocalDate(date));
    }

    /**
     * Whether the date lies after begin and, when end is given, before end (both bounds left out).
     */
    public static boolean isEffectiveDate(Date date, Date begin, Date end) {
        if (date == null) {
            return false;
        }
        return (begin == null || date.after(begin)) && (end == null || date.before(end));
    }

    /**
     * Whether the two ranges stay apart (the check passes): true when one ends before the other
     * starts; ranges that share a moment overlap.
     */
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        return end1.before(start2) || end2.before(start1);
    }

    /**
     * Whether start to end is exactly one whole "month" or "season" (quarter): start on its first
     * day, end on its last day (times of day ignored).
     */
    public static boolean validDateRange(String type, Date start, Date end) {
        if (start == null || end == null) {
            return false;
        }
        Date first;
        Date last;
        if ("month".equals(type)) {
            first = getFirstDateOfMonth(start);
            last = getLastDateOfMonth(start);
        } else if ("season".equals(type)) {
            first = getFirstDateOfSeason(start);
            last = getLastDateOfSeason(start);
        } else {
            return false;
        }
        return toLocalDate(start).equals(toLocalDate(first)) && toLocalDate(end).equals(toLocalDate(last));
    }
}
