// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.util.json;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * JSON texts of the tax base module.
 */
public class JsonUtil {

    /** The items of a JSON array text, each read as the type (Map.class gives maps). */
    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        return SerializationUtils.fromJsonStringToList(json, type);
    }
}
