/*
 * Maps the form id of a collected data page to the comparison scheme that page starts; getEnum
 * finds an entry by exact form id and getScheme gives its scheme.
 */
package kd.taxc.tdm.business.datacompare.enums;

/**
 * 发起数据比对的采集数据表单及其比对方案
 */
public enum DataCompareFormEnum {

    /** 记账凭证 */
    VOUCHER("tdm_recording_voucher_new", DataCompareSchemeEnum.VOUCHER),
    /** 科目余额表 */
    BALANCE("tdm_balance_new", DataCompareSchemeEnum.BALANCE);

    private final String formId;
    private final DataCompareSchemeEnum scheme;

    DataCompareFormEnum(String formId, DataCompareSchemeEnum scheme) {
        this.formId = formId;
        this.scheme = scheme;
    }

    public DataCompareSchemeEnum getScheme() {
        return scheme;
    }

    /** The entry of the form id; an unknown or empty id gives null. */
    public static DataCompareFormEnum getEnum(String formId) {
        for (DataCompareFormEnum form : values()) {
            // Calling equals on the stored id lets a null argument pass without throwing; it
            // simply matches nothing.
            if (form.formId.equals(formId)) {
                return form;
            }
        }
        return null;
    }
}
