package kd.taxc.tdm.common.constant;

/**
 * Constants of the export declarations (出口报关单).
 */
public class ExportDeclarationConstant {

    /** The id of the US dollar in the currencies (bd_currency), the currency of the free-on-board value (美元离岸价). */
    public static final Long USD_CURRENCY_ID = 7L;
}
