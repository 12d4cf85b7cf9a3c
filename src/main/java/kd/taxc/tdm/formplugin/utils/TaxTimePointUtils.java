package kd.taxc.tdm.formplugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * Pay limits (纳税期限: month, season, halfyear, year) and tax time points (纳税时点) of the tax
 * sources. Each limit offers two time points, "<limit>after" (申报期终了后) and "<limit>before"
 * (终了前); the territorial apanages hold the time point of each limit (declareby*) and, for
 * "yearbefore", the months before the year end (declarebyyearlimit).
 */
public class TaxTimePointUtils {

    public static final List<String> TAX_PAY_LIMIT_LIST = Collections.unmodifiableList(Arrays.asList("month", "season", "halfyear", "year"));
    /** Months in which a quarter's tax may be declared before the quarter ends. */
    public static final List<String> FIRSTQUARTER_MONTH_LIST = Collections.unmodifiableList(Arrays.asList("1", "2", "3"));
    public static final List<String> SECONDQUARTER_MONTH_LIST = Collections.unmodifiableList(Arrays.asList("4", "5", "6"));
    public static final List<String> THIRDQUARTER_MONTH_LIST = Collections.unmodifiableList(Arrays.asList("7", "8", "9"));
    public static final List<String> FOURTHQUARTER_MONTH_LIST = Collections.unmodifiableList(Arrays.asList("10", "11", "12"));
    public static final List<String> FIRST_HALFYEAR_MONTH_LIST = Collections.unmodifiableList(Arrays.asList("1", "2", "3", "4", "5", "6"));
    public static final List<String> SECOND_HALFYEAR_MONTH_LIST = Collections.unmodifiableList(Arrays.asList("7", "8", "9", "10", "11", "12"));
    /** How many months before the year end a "yearbefore" declaration falls. */
    public static final List<String> YEAR_MONTH_LIST = Collections.unmodifiableList(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"));

    private static final String AFTER = "after";
    private static final String BEFORE = "before";
    private static final String YEAR_BEFORE = "yearbefore";

    /** The apanage field that holds the time point chosen for each limit. */
    private static final Map<String, String> DECLARE_FIELDS = new HashMap<>();
    /** The apanage field that holds the limit, per kind of tax source data. */
    private static final Map<String, String> LIMIT_FIELDS = new HashMap<>();

    static {
        DECLARE_FIELDS.put("month", "declarebymonth");
        DECLARE_FIELDS.put("season", "declarebyseason");
        DECLARE_FIELDS.put("halfyear", "declarebyhalfyear");
        DECLARE_FIELDS.put("year", "declarebyyeartype");
        LIMIT_FIELDS.put("fcs_price", "fcsbypricelimit");
        LIMIT_FIELDS.put("tds_basic", "tdsyslimit");
    }

    /** 月 / 季 / 半年 / 年; the type itself for another one. */
    public static String getTimeTypeNameByType(String type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case "month":
                return ResManager.loadKDString("月", "TaxTimePointUtils_0", "taxc-tdm-formplugin", new Object[0]);
            case "season":
                return ResManager.loadKDString("季", "TaxTimePointUtils_1", "taxc-tdm-formplugin", new Object[0]);
            case "halfyear":
                return ResManager.loadKDString("半年", "TaxTimePointUtils_2", "taxc-tdm-formplugin", new Object[0]);
            case "year":
                return ResManager.loadKDString("年", "TaxTimePointUtils_3", "taxc-tdm-formplugin", new Object[0]);
            default:
                return type;
        }
    }

    /** The time points of the limit, "after" first; none for an unknown limit or none. */
    public static List<String> getTaxTimePointsByPayLimit(String taxPayLimit) {
        if (!TAX_PAY_LIMIT_LIST.contains(taxPayLimit)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(taxPayLimit + AFTER, taxPayLimit + BEFORE));
    }

    /** The combo items of the limit's time points, e.g. 季度终了后 / 季度终了前. */
    public static ArrayList<ComboItem> getTaxTimePoints(String taxPayLimit) {
        ArrayList<ComboItem> items = new ArrayList<>();
        for (String value : getTaxTimePointsByPayLimit(taxPayLimit)) {
            items.add(new ComboItem(new LocaleString(getTaxTimePointNameByValue(value)), value));
        }
        return items;
    }

    /** The name of a time point, e.g. "seasonbefore" is 季度终了前; any other text is shown as it is. */
    public static String getTaxTimePointNameByValue(String value) {
        if (value == null) {
            return "";
        }
        for (String limit : TAX_PAY_LIMIT_LIST) {
            if (value.equals(limit + BEFORE)) {
                return String.format(ResManager.loadKDString("%s度终了前", "TaxTimePointUtils_4", "taxc-tdm-formplugin", new Object[0]), getTimeTypeNameByType(limit));
            }
            if (value.equals(limit + AFTER)) {
                return String.format(ResManager.loadKDString("%s度终了后", "TaxTimePointUtils_5", "taxc-tdm-formplugin", new Object[0]), getTimeTypeNameByType(limit));
            }
        }
        return value;
    }

    /** The combo items of the pay limits: 按月, 按季, 按半年, 按年. */
    public static List<ComboItem> getTaxpaylimitPoints() {
        List<ComboItem> items = new ArrayList<>();
        for (String limit : TAX_PAY_LIMIT_LIST) {
            String caption = String.format(ResManager.loadKDString("按%s", "TaxTimePointUtils_6", "taxc-tdm-formplugin", new Object[0]), getTimeTypeNameByType(limit));
            items.add(new ComboItem(new LocaleString(caption), limit));
        }
        return items;
    }

    /**
     * The default time point among the items: the one the apanage sets for the limit when the
     * items offer it, else the first item; "" when there are no items.
     */
    public static String getTaxTimePointValue(List<ComboItem> items, DynamicObject apanage, String taxPayLimit) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        String field = taxPayLimit == null ? null : DECLARE_FIELDS.get(taxPayLimit);
        if (apanage != null && field != null && apanage.containsProperty(field)) {
            String chosen = apanage.getString(field);
            for (ComboItem item : items) {
                if (item.getValue().equals(chosen)) {
                    return chosen;
                }
            }
        }
        return items.get(0).getValue();
    }

    /** The apanage's months before the year end for a "yearbefore" declaration; "" without one. */
    public static String getEndMonth(DynamicObject apanage) {
        if (apanage == null || !apanage.containsProperty("declarebyyearlimit")) {
            return "";
        }
        String endMonth = apanage.getString("declarebyyearlimit");
        return endMonth == null ? "" : endMonth;
    }

    /**
     * The tax time settings an apanage gives a tax source of the type ("fcs_price" houses taxed by
     * value, "tds_basic" lands): "limit", "taxtimepoint" and, for "yearbefore", "endMonth".
     */
    public static Map<String, String> getTaxTimeData(String type, DynamicObject apanage) {
        Map<String, String> data = new HashMap<>(4);
        String limitField = LIMIT_FIELDS.get(type);
        String limit = apanage == null || limitField == null ? null : apanage.getString(limitField);
        String taxTimePoint = getTaxTimePointValue(getTaxTimePoints(limit), apanage, limit);
        data.put("limit", limit);
        data.put("taxtimepoint", taxTimePoint);
        data.put("endMonth", YEAR_BEFORE.equals(taxTimePoint) ? getEndMonth(apanage) : "");
        return data;
    }

    /**
     * The time point as the limit takes it: the given one when the limit offers it, else the
     * limit's default; "" for a limit without time points (e.g. "false", not declared by period).
     */
    public static String adapter(String taxTimePoint, String taxPayLimit) {
        List<String> points = getTaxTimePointsByPayLimit(taxPayLimit);
        if (points.contains(taxTimePoint)) {
            return taxTimePoint;
        }
        return points.isEmpty() ? "" : points.get(0);
    }
}
