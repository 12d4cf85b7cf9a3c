/*
 * Lists the codes stored as a comparison result's overall state; getValue gives the code written
 * to the record.
 */
package kd.taxc.tdm.business.datacompare.enums;

/**
 * 数据比对结果状态（tdm_dc_result.state）
 */
public enum ResultStateEnum {

    /** 执行中：任务已生成，比对尚未结束 */
    RUNNING("1"),
    /** 成功：每个组织、期间、账簿类型都比对完成 */
    SUCCESS("2"),
    /** 失败：至少一个组织、期间、账簿类型比对失败，可失败重试 */
    FAIL("3");

    private final String value;

    ResultStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
