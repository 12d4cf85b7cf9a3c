package kd.taxc.tdm.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * JSON texts, written and read the way the platform serialises page caches and parameters.
 */
public class JsonUtil {

    public static String toJson(Object value) {
        return SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return SerializationUtils.fromJsonString(json, type);
    }
}
