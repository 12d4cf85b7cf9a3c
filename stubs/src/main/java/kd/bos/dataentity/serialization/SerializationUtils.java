// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.orm.query.QFilter;

/**
 * JSON (fastjson) and Java serialization of the values pages keep in their caches.
 */
public class SerializationUtils {

    /** Dates are written as "yyyy-MM-dd HH:mm:ss" texts, map keys as strings, as JSON has them. */
    public static String toJsonString(Object value) {
        return JSON.toJSONStringWithDateFormat(shape(value), "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteNonStringKeyAsString);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** The list's items read as the type; the caller's list type may be a generic form of it (List<Map<String, String>>). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        if (type == QFilter.class) {
            List<T> filters = new ArrayList<>();
            for (Object item : JSON.parseArray(json)) {
                filters.add((T) filter((JSONObject) item));
            }
            return filters;
        }
        return (List<T>) JSON.parseArray(json, type);
    }

    /** QFilters are written as their property, compare, value and joined filters. */
    private static Object shape(Object value) {
        if (value instanceof QFilter) {
            QFilter filter = (QFilter) value;
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("property", filter.getProperty());
            json.put("cp", filter.getCP());
            json.put("value", filter.getValue());
            json.put("joins", filter.getJoins());
            json.put("nests", shape(filter.getNests()));
            return json;
        }
        if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(shape(item));
            }
            return items;
        }
        return value;
    }

    private static QFilter filter(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray joins = json.getJSONArray("joins");
        JSONArray nests = json.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            QFilter nest = filter(nests.getJSONObject(i));
            if ("or".equals(joins.getString(i))) {
                filter.or(nest);
            } else {
                filter.and(nest);
            }
        }
        return filter;
    }

    public static String serializeToBase64(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
