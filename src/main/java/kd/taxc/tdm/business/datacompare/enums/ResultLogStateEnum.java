/*
 * Lists the state codes a comparison log row can hold with their display names; getName turns a
 * stored code back into its name.
 */
package kd.taxc.tdm.business.datacompare.enums;

/**
 * 数据比对日志状态（tdm_dc_result_log.state）：一个组织、期间、账簿类型的比对
 */
public enum ResultLogStateEnum {

    RUNNING("1", "执行中"),
    SUCCESS("2", "成功"),
    FAIL("3", "失败");

    private final String value;
    private final String name;

    ResultLogStateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of the state code; an unknown code gives null. */
    public static String getName(String value) {
        for (ResultLogStateEnum state : values()) {
            // Calling equals on the constant's code lets a null code pass and yield null.
            if (state.value.equals(value)) {
                return state.name;
            }
        }
        return null;
    }
}
