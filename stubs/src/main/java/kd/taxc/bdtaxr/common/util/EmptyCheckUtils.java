// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * Emptiness checks: null, an empty text, collection, map or array is empty (isEmpty of the
 * platform's ObjectUtils); any other object is not.
 */
public class EmptyCheckUtils extends ObjectUtils {

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
