// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;

/**
 * Reads the designs of forms and entities from the classpath folder metadata/ and builds their types.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * Each type is built from its classpath JSON design on first request and then kept in this
     * map, with no way to drop or reload it; the platform instead takes entity types from the
     * metadata that its designer publishes.
     */
    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType type = TYPES.get(entityId);
        if (type == null) {
            type = build(entityId, read(entityId));
            TYPES.put(entityId, type);
        }
        return type;
    }

    public static boolean exists(String entityId) {
        return TYPES.containsKey(entityId) || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityId + ".json") != null;
    }

    private static JSONObject read(String entityId) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityId + ".json")) {
            if (in == null) {
                throw new KDBizException("实体“" + entityId + "”的设计不存在 (metadata/" + entityId + ".json)");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static MainEntityType build(String entityId, JSONObject design) {
        String kind = design.getString("kind");
        MainEntityType type = "basedata".equals(kind) || "treebasedata".equals(kind)
                ? new BasedataEntityType(entityId, design) : new MainEntityType(entityId, design);
        type.setDisplayName(new LocaleString(type.getCaption()));
        JSONObject combos = design.getJSONObject("combos");
        JSONObject captions = design.getJSONObject("captions");
        type.addProperty(new FieldProp("id", "long"));
        if ("bill".equals(kind)) {
            type.addProperty(new FieldProp("billno", "text"));
            type.addProperty(combo("billstatus", "A", combos));
        } else if ("basedata".equals(kind) || "treebasedata".equals(kind)) {
            type.addProperty(new FieldProp("number", "text"));
            type.addProperty(new FieldProp("name", "localetext"));
            type.addProperty(combo("status", "A", combos));
            type.addProperty(combo("enable", "1", combos));
            if ("treebasedata".equals(kind)) {
                type.addProperty(new BasedataProp("parent", entityId));
                type.addProperty(new FieldProp("longnumber", "text"));
                type.addProperty(new FieldProp("level", "integer"));
                type.addProperty(new BooleanProp("isleaf"));
            }
        }
        if (type.isStored()) {
            type.addProperty(new BasedataProp("creator", "bos_user"));
            type.addProperty(new DateTimeProp("createtime"));
            type.addProperty(new BasedataProp("modifier", "bos_user"));
            type.addProperty(new DateTimeProp("modifytime"));
        }
        addFields(type, design.getJSONObject("fields"), combos, captions);
        JSONObject entries = design.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                type.addProperty(entry(entryKey, entries.getJSONObject(entryKey), combos, captions));
            }
        }
        return type;
    }

    private static EntryProp entry(String entryKey, JSONObject fields, JSONObject combos, JSONObject captions) {
        DynamicObjectType rowType = new DynamicObjectType(entryKey);
        rowType.addProperty(new FieldProp("id", "long"));
        rowType.addProperty(new FieldProp("seq", "integer"));
        JSONObject plain = new JSONObject(true);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof JSONObject) {
                rowType.addProperty(entry(field.getKey(), (JSONObject) field.getValue(), combos, captions));
            } else {
                plain.put(field.getKey(), field.getValue());
            }
        }
        addFields(rowType, plain, combos, captions);
        EntryProp prop = new EntryProp(entryKey, rowType);
        caption(prop, captions);
        return prop;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject combos, JSONObject captions) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            DynamicProperty prop = field(name, fields.getString(name), combos);
            caption(prop, captions);
            type.addProperty(prop);
        }
    }

    private static void caption(DynamicProperty prop, JSONObject captions) {
        if (captions != null && captions.containsKey(prop.getName())) {
            prop.setDisplayName(new LocaleString(captions.getString(prop.getName())));
        }
    }

    private static DynamicProperty field(String name, String fieldType, JSONObject combos) {
        if (fieldType.startsWith("basedata:")) {
            return new BasedataProp(name, fieldType.substring("basedata:".length()));
        }
        if (fieldType.startsWith("itemclass:")) {
            return new ItemClassProp(name, fieldType.substring("itemclass:".length()));
        }
        if (fieldType.startsWith("mulbasedata:")) {
            return new MulBasedataProp(name, fieldType.substring("mulbasedata:".length()));
        }
        switch (fieldType) {
            case "combo":
                return combo(name, null, combos);
            case "mulcombo":
                ComboProp mul = new MulComboProp(name);
                items(mul, combos);
                return mul;
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "attachment":
                return new AttachmentProp(name);
            case "text":
            case "localetext":
            case "integer":
            case "long":
            case "decimal":
                return new FieldProp(name, fieldType);
            default:
                throw new KDBizException("字段“" + name + "”的类型“" + fieldType + "”未知");
        }
    }

    private static ComboProp combo(String name, String defaultValue, JSONObject combos) {
        ComboProp prop = new ComboProp(name) {
            @Override
            public Object getDefaultValue() {
                return defaultValue == null ? "" : defaultValue;
            }
        };
        items(prop, combos);
        return prop;
    }

    private static void items(ComboProp prop, JSONObject combos) {
        JSONObject items = combos == null ? null : combos.getJSONObject(prop.getName());
        if (items != null) {
            for (String value : items.keySet()) {
                prop.getItems().put(value, items.getString(value));
            }
        }
    }
}
