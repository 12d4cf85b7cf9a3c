package kd.taxc.tdm.common.util;

/**
 * Emptiness checks of the tax data management application; the tax base's ones serve unchanged.
 */
public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
