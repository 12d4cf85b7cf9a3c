package kd.taxc.tdm.formplugin.element;

import kd.bos.dataentity.resource.ResManager;

/**
 * The time deviation of an element: how many periods before ("-") or after ("+") the computed
 * period its value is taken from, the period being a month, quarter, half year or year (the
 * codes 1 to 4 of timedeviationtype, in this order).
 */
public enum TimeDeviatedEnum {

    BEFORE("-", "向前"),
    AFTER("+", "向后"),
    MONTH("1", "月"),
    QUARTER("2", "季度"),
    HALF_YEAR("3", "半年"),
    YEAR("4", "年");

    private final String code;
    private final String text;

    TimeDeviatedEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    private String text() {
        return ResManager.loadKDString(text, "TimeDeviatedEnum_" + ordinal(), "taxc-tdm-formplugin", new Object[0]);
    }

    private static TimeDeviatedEnum of(String code, TimeDeviatedEnum... candidates) {
        for (TimeDeviatedEnum value : candidates) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** The text of a deviation type ("月" for "1"); "" for an unknown type. */
    public static String getMsgByDeviatedType(String type) {
        TimeDeviatedEnum value = of(type, MONTH, QUARTER, HALF_YEAR, YEAR);
        return value == null ? "" : value.text();
    }

    /**
     * The text of a whole deviation, such as "向前偏移2个月"; a count of 0 (or none) gives
     * "无偏移".
     */
    public static String getDeviatedDesc(String direction, Integer count, String type) {
        if (count == null || count == 0) {
            return ResManager.loadKDString("无偏移", "TimeDeviatedEnum_6", "taxc-tdm-formplugin", new Object[0]);
        }
        TimeDeviatedEnum way = of(direction, BEFORE, AFTER);
        return String.format(ResManager.loadKDString("%1$s偏移%2$s个%3$s", "TimeDeviatedEnum_7", "taxc-tdm-formplugin", new Object[0]),
                way == null ? "" : way.text(), count, getMsgByDeviatedType(type));
    }
}
