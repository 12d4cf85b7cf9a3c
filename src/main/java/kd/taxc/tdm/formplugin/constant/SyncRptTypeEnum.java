package kd.taxc.tdm.formplugin.constant;

/**
 * 财务报表同步的数据来源（应用参数 datasrc）及其同步界面。
 */
public enum SyncRptTypeEnum {

    // 合并报表系统
    BCM("bcm", "tdm_finance_syncrpt");

    private final String datasrc;
    private final String formId;

    SyncRptTypeEnum(String datasrc, String formId) {
        this.datasrc = datasrc;
        this.formId = formId;
    }

    /** The sync form of the data source; null for an unknown source. */
    public static String getFormId(String datasrc) {
        for (SyncRptTypeEnum type : values()) {
            if (type.datasrc.equals(datasrc)) {
                return type.formId;
            }
        }
        return null;
    }
}
