/*
 * Ties each preset scheme id to its configuration: getEnum finds a scheme by scanning the
 * constants for the id, and getConfig gives the report, summary and detail entity ids and the line
 * reader. Each constant creates its reader once, when the enum class is loaded.
 */
package kd.taxc.tdm.business.datacompare.enums;

import kd.taxc.tdm.business.datacompare.BalanceLineReader;
import kd.taxc.tdm.business.datacompare.VoucherLineReader;

/**
 * 数据比对方案：id 为预置的比对方案（tdm_dc_scheme）的 id
 */
public enum DataCompareSchemeEnum {

    /** 凭证比对：总账凭证与采集的记账凭证，按凭证分录比对 */
    VOUCHER(1L, new DataCompareSchemeConfig("tdm_dc_voucher_rpt", "tdm_dc_vouchersum", "tdm_dc_voucher", new VoucherLineReader())),
    /** 科目余额表比对：总账科目余额与采集的科目余额表，按科目比对 */
    BALANCE(2L, new DataCompareSchemeConfig("tdm_dc_balance_rpt", "tdm_dc_balancesum", "tdm_dc_balance", new BalanceLineReader()));

    private final long id;
    private final DataCompareSchemeConfig config;

    DataCompareSchemeEnum(long id, DataCompareSchemeConfig config) {
        this.id = id;
        this.config = config;
    }

    /**
     * The primitive id is boxed on return, so callers always get a non-null Long.
     */
    public Long getId() {
        return id;
    }

    public DataCompareSchemeConfig getConfig() {
        return config;
    }

    /** The scheme of the id; an unknown id gives null. */
    public static DataCompareSchemeEnum getEnum(long schemeId) {
        for (DataCompareSchemeEnum scheme : values()) {
            if (scheme.id == schemeId) {
                return scheme;
            }
        }
        return null;
    }
}
