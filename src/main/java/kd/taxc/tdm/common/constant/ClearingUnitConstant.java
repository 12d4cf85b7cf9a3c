package kd.taxc.tdm.common.constant;

/**
 * Constants of the land appreciation tax clearing units (清算单元, tdm_tdzzs_qsdy). The bill plug-in
 * implements it but reads its field keys as plain texts, so it holds no constant yet.
 */
public interface ClearingUnitConstant {
}
