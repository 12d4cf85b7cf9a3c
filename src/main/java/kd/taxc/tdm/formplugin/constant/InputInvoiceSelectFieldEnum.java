/*
 * Maps each received-invoice entity to its entity name and gives the fields used to total the
 * effective deductible tax amount by tax org and deduction period. The period, org and amount
 * fields come from shared static constants, so they are the same for every entity and only the
 * entity name differs per constant.
 */
package kd.taxc.tdm.formplugin.constant;

/**
 * 可抵扣进项发票：收票的各类发票实体，及按税务组织、抵扣所属期统计有效抵扣税额所用的字段
 */
public enum InputInvoiceSelectFieldEnum {

    /** 增值税专用发票 */
    SPECIAL("rim_inv_special"),
    /** 机动车销售统一发票 */
    MOTOR("rim_inv_motor"),
    /** 通行费电子发票 */
    TOLL("rim_inv_toll"),
    /** 航空运输电子客票行程单 */
    AIR("rim_inv_air"),
    /** 火车票 */
    TRAIN("rim_inv_train"),
    /** 公路、水路等客运发票 */
    TRANSPORT("rim_inv_transport");

    /** 抵扣所属期 */
    private static final String TAX_PERIOD = "tax_period";
    /** 税务组织 */
    private static final String TAX_ORG = "tax_org";
    /** 有效抵扣税额 */
    private static final String EFFECTIVE_TAX_AMOUNT = "effective_tax_amount";

    private final String entityName;

    InputInvoiceSelectFieldEnum(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Returns the same value for every constant, because all the field getters read the shared
     * static fields.
     */
    public String getPeriodField() {
        return TAX_PERIOD;
    }

    public String getOrgField() {
        return TAX_ORG;
    }

    public String getAmountField() {
        return EFFECTIVE_TAX_AMOUNT;
    }

    /** The select list of the entity's invoices: id, the period and the amount. */
    public static String getSelectField(String entityName) {
        for (InputInvoiceSelectFieldEnum entry : values()) {
            if (entry.entityName.equals(entityName)) {
                // For a known entity this yields "id,tax_period,effective_tax_amount"; the org
                // field is not part of the list.
                return "id," + entry.getPeriodField() + "," + entry.getAmountField();
            }
        }
        // An unknown entity name selects only the id, and so does null, since equals is called on
        // each constant's name and never matches null.
        return "id";
    }
}
