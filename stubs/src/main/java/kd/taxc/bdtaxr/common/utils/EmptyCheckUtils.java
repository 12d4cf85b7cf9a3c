// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.utils;

/**
 * The same emptiness checks under the module's other utility package.
 */
public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
