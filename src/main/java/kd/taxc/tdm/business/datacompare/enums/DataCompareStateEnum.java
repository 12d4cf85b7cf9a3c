package kd.taxc.tdm.business.datacompare.enums;

/**
 * 比对结果（汇总行与明细行的 state）
 */
public enum DataCompareStateEnum {

    /** 一致：源数据与采集数据的借贷方金额都相同 */
    SAME("1", "一致"),
    /** 不一致：金额不同，或只有一方有数据 */
    DIFFERENT("2", "不一致");

    private final String value;
    private final String name;

    DataCompareStateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of the state code; an unknown code gives null. */
    public static String getName(String value) {
        for (DataCompareStateEnum state : values()) {
            if (state.value.equals(value)) {
                return state.name;
            }
        }
        return null;
    }
}
