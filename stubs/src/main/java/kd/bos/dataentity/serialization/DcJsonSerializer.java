// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.domainmodel.DomainModelBinder;

/**
 * Writes a plain object to a map (with its class under "_Type_") and reads it back as one of the
 * types the serializer was given. As the platform's DC JSON, property names start with a capital
 * ("FilterRow") and empty values (null, "", empty lists) are left out.
 */
public class DcJsonSerializer {

    private List<IDataEntityType> types;

    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public Map<String, Object> serializeToMap(Object value, Object option) {
        JSONObject json = (JSONObject) dc(JSON.toJSON(value));
        json.put("_Type_", value.getClass().getName());
        return json;
    }

    private static Object dc(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> field : ((JSONObject) value).entrySet()) {
                Object item = dc(field.getValue());
                if (item != null && !"".equals(item) && !(item instanceof List && ((List<?>) item).isEmpty())) {
                    json.put(Character.toUpperCase(field.getKey().charAt(0)) + field.getKey().substring(1), item);
                }
            }
            return json;
        }
        if (value instanceof JSONArray) {
            JSONArray items = new JSONArray();
            for (Object item : (JSONArray) value) {
                items.add(dc(item));
            }
            return items;
        }
        return value;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        String typeName = (String) map.get("_Type_");
        for (IDataEntityType type : types) {
            if (type.getName().equals(typeName)) {
                try {
                    return new JSONObject(map).toJavaObject(Class.forName(typeName));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("cannot read type " + typeName);
    }
}
