package kd.taxc.tdm.formplugin.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 财务报表类型与报表数据实体、金额字段的对应关系。
 * A type and its consolidated (hb-prefixed) form keep their data in one entity; the consolidated
 * owner's equity statement has one column more (minority interest). Notes types keep their file in
 * the notes entity, which has no amounts.
 */
public enum FinanceReportMappingEnum {

    LRB("lrb", "tdm_finance_lrb", "bqje", "sqje"),
    HBLRB("hblrb", "tdm_finance_lrb", "bqje", "sqje"),
    ZCFZB("zcfzb", "tdm_finance_zcfzb", "qmye", "ncye"),
    HBZCFZB("hbzcfzb", "tdm_finance_zcfzb", "qmye", "ncye"),
    XJLLB("xjllb", "tdm_finance_xjllb", "bqje", "sqje"),
    HBXJLLB("hbxjllb", "tdm_finance_xjllb", "bqje", "sqje"),
    SYZQYBDB("syzqybdb", "tdm_finance_qybdb", "sszb", "zbgj", "yygj", "wfply", "syzqyhj"),
    HBSYZQYBDB("hbsyzqybdb", "tdm_finance_qybdb", "sszb", "zbgj", "yygj", "wfply", "ssgdqy", "syzqyhj"),
    BBFZ("bbfz", "tdm_finance_attachment"),
    HBBBFZ("hbbbfz", "tdm_finance_attachment");

    private final String type;
    private final String entityName;
    private final List<String> amountFields;

    FinanceReportMappingEnum(String type, String entityName, String... amountFields) {
        this.type = type;
        this.entityName = entityName;
        this.amountFields = Arrays.asList(amountFields);
    }

    private static FinanceReportMappingEnum of(String type) {
        for (FinanceReportMappingEnum mapping : values()) {
            if (mapping.type.equals(type)) {
                return mapping;
            }
        }
        return null;
    }

    /** The amount fields of the type's data entity in column order; empty for an unknown type. */
    public static List<String> getAmountFieldByType(String type) {
        FinanceReportMappingEnum mapping = of(type);
        return mapping == null ? new ArrayList<>() : new ArrayList<>(mapping.amountFields);
    }

    /** The entity holding the type's report data, one row per item and report (sbbid); null for an unknown type. */
    public static String getEntityNameByType(String type) {
        FinanceReportMappingEnum mapping = of(type);
        return mapping == null ? null : mapping.entityName;
    }
}
