/*
 * Builds labelled tax-period strings between two dates for monthly, quarterly, half-yearly or
 * yearly limits, splits an amount by how much of the first period falls in range, and validates a
 * declared lease date range against existing entries. Period labels are assembled from localized
 * resource strings for year, month, quarter and half-year, so every label starts with the
 * four-digit year. Date inputs are turned into LocalDate in the system default zone before any
 * calendar arithmetic. validDate runs its checks in a fixed order and reports through the same map
 * shape built by error and success.
 */
package kd.taxc.tdm.formplugin.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class FcsByHireSourceInfoUtils {

    /**
     * Limit keys matched by the switches; any other value makes getAllSkssq return null and gives
     * calculateFristValue an even split.
     */
    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String YEAR = "year";
    private static final String HALF_YEAR = "halfyear";
    private static final int DEFAULT_VALUE_1 = 1;
    private static final int SEASON_VALUE = 3;
    private static final int HALF_YEAR_VALUE = 6;
    private static final int YEAR_VALUE = 12;
    private static final int SEASON_LENGTH = 90;
    /**
     * Fixed day counts used by the half-year helpers regardless of leap years.
     */
    private static final int HALF_YEAR_LENGTH = 183;
    private static final int YEAR_LENGTH = 365;

    /**
     * 生成所有申报的纳税期
     */
    public static List<String> getAllSkssq(String taxLimit, Date start, Date end) {
        List<String> allSkssq = new ArrayList<>();
        LocalDate startDate = getLocalDate(start);
        LocalDate endDate = getLocalDate(end);
        // A null taxLimit throws NullPointerException here, because a switch on a String
        // dereferences it.
        switch (taxLimit) {
            case MONTH:
                // Walks backward from end one month at a time, comparing full dates, so
                // day-of-month matters: start 2023-02-01, end 2023-04-30 gives 04-30, 03-30, 02-28
                // (minusMonths clamps), then 01-28 stops; if end's day were earlier than start's,
                // start's month would be dropped.
                while (!endDate.isBefore(startDate)) {
                    allSkssq.add(endDate.getYear() + getYearCn() + getMonthString(endDate) + getMonthCn());
                    endDate = endDate.minusMonths(1);
                }
                break;
            case SEASON:
                // Walks forward monthly while strictly before end and skips repeated quarters:
                // 2023-01-01 to 2023-06-30 visits Jan to Jun and yields quarters 1 and 2.
                while (startDate.compareTo(endDate) < 0) {
                    if (!allSkssq.contains(startDate.getYear() + getYearCn() + getSeasonNow(startDate) + getSeasonCn())) {
                        allSkssq.add(startDate.getYear() + getYearCn() + getSeasonNow(startDate) + getSeasonCn());
                    }
                    startDate = startDate.plusMonths(1);
                }
                break;
            case YEAR:
                // Only endYear moves, counting down to the start year inclusive.
                for (int startYear = startDate.getYear(), endYear = endDate.getYear(); startYear <= endYear; endYear--) {
                    allSkssq.add(endYear + getYearCn());
                }
                break;
            case HALF_YEAR:
                // Stepping back six months can jump past start's half: end 2023-07-10, start
                // 2023-06-20 labels the second half, then 01-10 is before start and stops, so the
                // block below adds the first half.
                while (!endDate.isBefore(startDate)) {
                    allSkssq.add(endDate.getYear() + getYearCn() + getHalfYearNow(endDate));
                    endDate = endDate.minusMonths(HALF_YEAR_VALUE);
                }
                String last = startDate.getYear() + getYearCn() + getHalfYearNow(startDate);
                if (!allSkssq.contains(last)) {
                    allSkssq.add(last);
                }
                break;
            default:
                return null;
        }
        // Plain string sort; the zero-padded month keeps month labels in chronological order.
        Collections.sort(allSkssq);
        return allSkssq;
    }

    /**
     * 计算首行月份占比
     */
    public static Function<BigDecimal, BigDecimal> calculateFristValue(String limit, Date startdate, Date enddate) {
        // Returns a function giving the share of an amount that belongs to the start side,
        // startDuration/(startDuration+endDuration), rounded half-up to 2 decimals.
        LocalDate start = getLocalDate(startdate);
        LocalDate end = getLocalDate(enddate);
        int startDuration;
        int endDuration;
        switch (limit) {
            case FcsByHireSourceInfoUtils.YEAR:
                // Yearly: months from start month to December versus January to end month; start
                // March, end June gives 10 and 6, so 160 becomes 100.00.
                startDuration = YEAR_VALUE - start.getMonthValue() + DEFAULT_VALUE_1;
                endDuration = end.getMonthValue();
                break;
            case FcsByHireSourceInfoUtils.MONTH:
                // Monthly and unknown limits weight both sides as 1, halving the amount.
                startDuration = DEFAULT_VALUE_1;
                endDuration = DEFAULT_VALUE_1;
                break;
            case FcsByHireSourceInfoUtils.SEASON:
                startDuration = getSeasonDaysBefore(start);
                endDuration = getSeasonDaysAfter(end);
                break;
            case FcsByHireSourceInfoUtils.HALF_YEAR:
                startDuration = getHalfYearDaysBefore(start);
                endDuration = getHalfYearDaysAfter(end);
                break;
            default:
                startDuration = DEFAULT_VALUE_1;
                endDuration = DEFAULT_VALUE_1;
                break;
        }
        return amount -> amount.multiply(new BigDecimal(startDuration))
                .divide(new BigDecimal(startDuration + endDuration), 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 取得本季度有多少月是当前周期内的月数
     */
    public static int getSeasonDaysAfter(LocalDate end) {
        // Counts months, not days: the end month's position in its quarter, e.g. May gives 5 - 3 =
        // 2.
        int season = getSeasonNow(end);
        int monthValue = end.getMonthValue();
        return monthValue - (season - DEFAULT_VALUE_1) * SEASON_VALUE;
    }

    /**
     * 取得本季度从当前月起到季度末的月数
     */
    public static int getSeasonDaysBefore(LocalDate start) {
        // Months from start month through its quarter's last month, inclusive; February gives 3 -
        // 2 + 1 = 2.
        int season = getSeasonNow(start);
        int monthValue = start.getMonthValue();
        return SEASON_VALUE * season - monthValue + DEFAULT_VALUE_1;
    }

    /**
     * 取得本半年有多少天是当前周期内的天数
     */
    public static int getHalfYearDaysAfter(LocalDate end) {
        // Day of year as is in the first half, otherwise less 183; December 31 of a 365-day year
        // gives 182.
        int days = end.getDayOfYear();
        int duration;
        if (days < HALF_YEAR_LENGTH) {
            duration = days;
        } else {
            duration = days - HALF_YEAR_LENGTH;
        }
        return duration;
    }

    /**
     * 取得本半年从当前日期起到半年末的天数
     */
    public static int getHalfYearDaysBefore(LocalDate start) {
        int days = start.getDayOfYear();
        int duration;
        // The half is picked by month but the count by day of year: January 1 gives 183 - 1 = 182,
        // July 1 of a non-leap year gives 365 - 182 = 183.
        if (start.getMonthValue() <= HALF_YEAR_VALUE) {
            duration = (HALF_YEAR_LENGTH - days);
        } else {
            duration = (YEAR_LENGTH - days);
        }
        return duration;
    }

    /**
     * Date转LocalDate
     */
    public static LocalDate getLocalDate(Date date) {
        // Unlike date2LocalDate, a null date throws NullPointerException here.
        Instant instant = date.toInstant();
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
        return localDateTime.toLocalDate();
    }

    /**
     * 通过LocalDate 获取01,02等月份
     */
    public static String getMonthString(LocalDate endDate) {
        int month = endDate.getMonth().getValue();
        return String.format("%02d", month);
    }

    /**
     * 计算当前是第几季度，为了获取季度中文使用
     */
    public static int getSeasonNow(LocalDate date) {
        // Integer division maps months 1-3 to 1 up to 10-12 to 4; July gives 9 / 3 = 3.
        return (date.getMonth().getValue() + 2) / 3;
    }

    /**
     * 计算当前是上半年或下半年，为了获取中文使用
     */
    public static String getHalfYearNow(LocalDate date) {
        if (date.getMonth().getValue() > HALF_YEAR_VALUE) {
            return getSecondHalfYearCN();
        } else {
            return getFirstHalfYearCn();
        }
    }

    /**
     * 月数大于纳税期限月数时按纳税期限月数折算金额
     */
    public static BigDecimal getEachIncome(BigDecimal income, int monthNo, int taxLimitNo) {
        // Within the limit, income comes back unchanged, null included; otherwise it is scaled by
        // taxLimitNo/monthNo, e.g. 1200 over 12 months with limit 3 passes 3600 and 12 to
        // divideObject at scale 2.
        if (monthNo <= taxLimitNo) {
            return income;
        }
        if (income != null) {
            return BigDecimalUtil.divideObject(income.multiply(new BigDecimal(taxLimitNo)), monthNo, 2);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 首行月数
     */
    public static int getFirstMonthNum(String taxlimit, Date start) {
        if (start == null) {
            return 0;
        }
        // Period boundaries come from DateUtils; the count is the number of month entries from
        // start to that period's endDate, or 0 when start or endDate is missing.
        Map<String, Date> skssqzMap = DateUtils.getPeriodByTaxLimit(start, taxlimit);
        if (EmptyCheckUtils.isNotEmpty(skssqzMap) && skssqzMap.get("endDate") != null) {
            List<String> monthList = DateUtils.getMonthBetween(start, skssqzMap.get("endDate"));
            return monthList.size();
        }
        return 0;
    }

    /**
     * Localized suffixes appended to period numbers in getAllSkssq labels.
     */
    public static String getYearCn() {
        return ResManager.loadKDString("年", "FcsByHireSourceInfoUtils_0", "taxc-tdm-formplugin", new Object[0]);
    }

    public static String getMonthCn() {
        return ResManager.loadKDString("月份", "FcsByHireSourceInfoUtils_1", "taxc-tdm-formplugin", new Object[0]);
    }

    public static String getSeasonCn() {
        return ResManager.loadKDString("季度", "FcsByHireSourceInfoUtils_2", "taxc-tdm-formplugin", new Object[0]);
    }

    /**
     * 上半年
     */
    public static String getFirstHalfYearCn() {
        return ResManager.loadKDString("上半年", "FcsByHireSourceInfoUtils_3", "taxc-tdm-formplugin", new Object[0]);
    }

    /**
     * 下半年
     */
    public static String getSecondHalfYearCN() {
        return ResManager.loadKDString("下半年", "FcsByHireSourceInfoUtils_4", "taxc-tdm-formplugin", new Object[0]);
    }

    /**
     * 判断日期是否是当月第一天或者最后一天
     */
    public static boolean isFirstOrLastDay(String flag, LocalDate date) {
        // Null dates and flags other than "start" or "end" give false, so validDate rejects a
        // missing date with the first-day or last-day message.
        boolean result = false;
        if (date == null) {
            return false;
        }
        if ("start".equals(flag)) {
            int dayOfMonth = date.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth();
            result = date.getDayOfMonth() == dayOfMonth;
        }
        if ("end".equals(flag)) {
            int dayOfMonth = date.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
            result = date.getDayOfMonth() == dayOfMonth;
        }
        return result;
    }

    /**
     * 判断开始日期和结束日期的大小
     */
    public static boolean startBeforeEnd(LocalDate startdate, LocalDate enddate) {
        if (startdate != null && enddate != null) {
            // Strict comparison, so equal dates fail; if either is null the check passes.
            return startdate.isBefore(enddate);
        }
        return true;
    }

    /**
     * 判断开始结束日期是否和历史交叉
     */
    public static boolean hasIntersection(Date start, Date end, JSONArray entrydatelist) {
        // A null list throws NullPointerException; entries with neither date are ignored.
        if (entrydatelist.isEmpty()) {
            return false;
        }
        return entrydatelist.stream().map(s -> (JSONObject) s).filter(e -> null != e.getDate("startdate") || null != e.getDate("enddate")).anyMatch(object -> {
            Date startdate = object.getDate("startdate");
            Date enddate = object.getDate("enddate");
            if (start != null && end != null) {
                // A missing entry bound is open-ended, and touching counts as overlap: end equal
                // to an entry's startdate is not before it. Null start or end never overlaps.
                return !((startdate != null && end.before(startdate)) || (enddate != null && start.after(enddate)));
            }
            return false;
        });
    }

    /**
     * Date转LocalDate
     */
    public static LocalDate date2LocalDate(Date date) {
        if (date == null) {
            return null;
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 校验开始到结束日期是否合法
     */
    public static Map<String, Object> validDate(Date startdate, Date enddate, JSONArray entrydatelist) {
        LocalDate startLocalDate = date2LocalDate(startdate);
        LocalDate endLocalDate = date2LocalDate(enddate);
        // Checks run in order and the first failure's message is returned: start on day 1, end on
        // the last day, start before end, then no overlap.
        if (!isFirstOrLastDay("start", startLocalDate)) {
            return error(ResManager.loadKDString("申报租赁期起只能选择月初1号。",
                    "FcsByHireSourceInfoUtils_5", "taxc-tdm-formplugin", new Object[0]));
        }
        if (!isFirstOrLastDay("end", endLocalDate)) {
            return error(ResManager.loadKDString("申报租赁期止只能选择月末最后1天。",
                    "FcsByHireSourceInfoUtils_6", "taxc-tdm-formplugin", new Object[0]));
        }
        if (!startBeforeEnd(startLocalDate, endLocalDate)) {
            return error(ResManager.loadKDString("申报租金所属租赁期起必须小于申报租金所属租赁期止。",
                    "FcsByHireSourceInfoUtils_7", "taxc-tdm-formplugin", new Object[0]));
        }
        if (hasIntersection(startdate, enddate, entrydatelist)) {
            return error(
                    ResManager.loadKDString("申报租金所属租赁期起、止范围内已存在其他租赁记录，请修改。",
                            "FcsByHireSourceInfoUtils_8", "taxc-tdm-formplugin", new Object[0]));
        }
        return success();
    }

    public static Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>();
        // Callers read "success" as "no" or "ok" and "msg" as the text, empty on success.
        result.put("success", "no");
        result.put("msg", msg);
        return result;
    }

    public static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>();
        result.put("success", "ok");
        result.put("msg", "");
        return result;
    }

}
