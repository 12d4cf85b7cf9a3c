// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Date helpers of the tax base module. Of the "last day of the month" helpers, getLastDateOfMonth
 * gives the end of that day (23:59:59, for "<=" filters), getLastDateOfMonth1 keeps the time of
 * the given date, and getLastDateOfMonth2 gives the start of that day (00:00:00, as a date picker
 * holds it).
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static final String YYYYMM = "yyyyMM";

    /** The texts stringToDate2 accepts, tried in this order. */
    private static final String[] PATTERNS = {YYYY_MM_DD_HH_MM_SS, "yyyy-MM-dd HH:mm", YYYY_MM_DD, "yyyy-MM",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyy/MM", "yyyyMMdd", YYYYMM, "yyyy年MM月dd日", "yyyy年MM月"};

    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String HALF_YEAR = "halfyear";
    private static final String YEAR = "year";

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /** The date in the pattern; null for no date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses a date written in any of the usual patterns (with or without time, "-", "/" or
     * Chinese separators, a month alone). Blank or unreadable text is an error whose message
     * names the text.
     */
    public static Date stringToDate2(String text) {
        if (text != null) {
            for (String pattern : PATTERNS) {
                Date date = parse(text.trim(), pattern);
                if (date != null) {
                    return date;
                }
            }
        }
        throw unreadable(text);
    }

    /** Parses the whole text in the pattern; anything else is an error. */
    public static Date stringToDate2(String text, String pattern) {
        Date date = text == null ? null : parse(text.trim(), pattern);
        if (date == null) {
            throw unreadable(text);
        }
        return date;
    }

    public static Date addMonth(Date date, int months) {
        return date == null ? null : toDate(toLocalDateTime(date).plusMonths(months));
    }

    /** Day 1 of the month at 00:00:00. */
    public static Date getFirstDateOfMonth(Date date) {
        return date == null ? null : toDate(toLocalDate(date).withDayOfMonth(1));
    }

    /** The last day of the month at 23:59:59. */
    public static Date getLastDateOfMonth(Date date) {
        return date == null ? null : toDate(lastDay(date).atTime(23, 59, 59));
    }

    /** The last day of the month at the time of day of the given date. */
    public static Date getLastDateOfMonth1(Date date) {
        return date == null ? null : toDate(toLocalDateTime(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    /** The last day of the month at 00:00:00. */
    public static Date getLastDateOfMonth2(Date date) {
        return date == null ? null : toDate(lastDay(date));
    }

    public static int getYearOfDate(Date date) {
        return toLocalDate(date).getYear();
    }

    /**
     * How many months lie between the months of the two dates, in either order: Jan 1 and Dec 31
     * of one year are 11 apart, two dates of the same month 0.
     */
    public static int getMonthDiff(Date date1, Date date2) {
        return Math.abs(monthIndex(toLocalDate(date1)) - monthIndex(toLocalDate(date2)));
    }

    /** Every month from the start's to the end's, both included, as "yyyy-MM"; none when the end is earlier. */
    public static List<String> getMonthBetween(Date start, Date end) {
        List<String> months = new ArrayList<>();
        if (start == null || end == null) {
            return months;
        }
        LocalDate last = toLocalDate(end).withDayOfMonth(1);
        for (LocalDate month = toLocalDate(start).withDayOfMonth(1); !month.isAfter(last); month = month.plusMonths(1)) {
            months.add(String.format("%04d-%02d", month.getYear(), month.getMonthValue()));
        }
        return months;
    }

    /**
     * The tax period ("month", "season", "halfyear" or "year") that holds the date: "startDate" is
     * its first day, "endDate" its last day (00:00:00). Empty for no date or another limit.
     */
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String taxLimit) {
        Map<String, Date> period = new HashMap<>(4);
        if (date == null || taxLimit == null) {
            return period;
        }
        int months;
        switch (taxLimit) {
            case MONTH:
                months = 1;
                break;
            case SEASON:
                months = 3;
                break;
            case HALF_YEAR:
                months = 6;
                break;
            case YEAR:
                months = 12;
                break;
            default:
                return period;
        }
        LocalDate day = toLocalDate(date);
        int firstMonth = (day.getMonthValue() - 1) / months * months + 1;
        LocalDate first = LocalDate.of(day.getYear(), firstMonth, 1);
        period.put("startDate", toDate(first));
        period.put("endDate", toDate(first.plusMonths(months - 1L).with(TemporalAdjusters.lastDayOfMonth())));
        return period;
    }

    /** "start ~ end" in the date format; a missing end leaves its side empty. */
    public static String getStartToEndDate(Date start, Date end, String dateFormat) {
        if (start == null && end == null) {
            return "";
        }
        String startText = start == null ? "" : format(start, dateFormat);
        String endText = end == null ? "" : format(end, dateFormat);
        return String.format("%1$s ~ %2$s", startText, endText).trim();
    }

    protected static LocalDate toLocalDate(Date date) {
        return toLocalDateTime(date).toLocalDate();
    }

    protected static LocalDateTime toLocalDateTime(Date date) {
        // getTime works for every Date subclass; java.sql.Date has no toInstant.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    /** The day at 00:00:00. */
    protected static Date toDate(LocalDate day) {
        return toDate(day.atStartOfDay());
    }

    protected static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate lastDay(Date date) {
        return toLocalDate(date).with(TemporalAdjusters.lastDayOfMonth());
    }

    private static int monthIndex(LocalDate day) {
        return day.getYear() * 12 + day.getMonthValue();
    }

    /** The date when the pattern reads the whole text, else null. */
    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }

    private static KDBizException unreadable(String text) {
        return new KDBizException(String.format(ResManager.loadKDString("日期“%s”格式不正确。",
                "DateUtils_0", "taxc-bdtaxr-common", new Object[0]), text == null ? "" : text));
    }
}
