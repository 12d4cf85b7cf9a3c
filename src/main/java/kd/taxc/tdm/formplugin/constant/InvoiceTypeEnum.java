package kd.taxc.tdm.formplugin.constant;

/**
 * The invoice types (bd_invoicetype numbers) that the invoices of an invoice entity can have, so
 * that a filter on the invoice type of a datasource on that entity offers only those.
 */
public enum InvoiceTypeEnum {

    /** 销项发票: special and ordinary VAT invoices, paper and electronic */
    OUTPUT("sim_vatinvoice", "01,04,08,10"),
    /** 增值税专用发票 */
    SPECIAL("rim_inv_special", "01,08"),
    /** 机动车销售统一发票 */
    MOTOR("rim_inv_motor", "03"),
    /** 通行费电子发票 */
    TOLL("rim_inv_toll", "14");

    private final String entityId;
    private final String invoiceTypes;

    InvoiceTypeEnum(String entityId, String invoiceTypes) {
        this.entityId = entityId;
        this.invoiceTypes = invoiceTypes;
    }

    /** The comma-separated invoice type numbers of the entity; "" (no limit) for another entity. */
    public static String getEnumByEntityId(String entityId) {
        for (InvoiceTypeEnum value : values()) {
            if (value.entityId.equals(entityId)) {
                return value.invoiceTypes;
            }
        }
        return "";
    }
}
