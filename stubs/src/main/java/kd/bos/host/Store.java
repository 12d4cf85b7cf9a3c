// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The in-memory store of this process: every stored entity's rows, kept as plain maps (a basedata
 * value as the referenced id, an entry as a list of row maps, a multi-basedata value as a list of
 * ids). Loading builds typed DynamicObjects whose references are read from the store when used.
 */
public final class Store {

    private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> TABLES = new HashMap<>();
    private static long lastId = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        lastId = 100000L;
    }

    /** A copy of every table, for a transaction's rollback. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, Map<String, Object>>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, Map<String, Object>>> table : TABLES.entrySet()) {
            LinkedHashMap<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            table.getValue().forEach((id, raw) -> rows.put(id, new LinkedHashMap<>(raw)));
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, LinkedHashMap<Object, Map<String, Object>>>) snapshot);
    }

    /**
     * Ids in this stub come from a counter in this process that starts above 100000 and rises by
     * one per call, unlike the platform, whose ids come from its own id generator.
     */
    public static synchronized long nextId() {
        return ++lastId;
    }

    private static synchronized void seen(long id) {
        if (id > lastId) {
            lastId = id;
        }
    }

    private static LinkedHashMap<Object, Map<String, Object>> table(String entityId) {
        return TABLES.computeIfAbsent(entityId, k -> new LinkedHashMap<>());
    }

    public static synchronized List<Long> ids(String entityId) {
        List<Long> ids = new ArrayList<>();
        for (Object key : table(entityId).keySet()) {
            if (key instanceof Long) {
                ids.add((Long) key);
            }
        }
        return ids;
    }

    /** The entities that have rows in the store. */
    public static synchronized List<String> entityIds() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static synchronized boolean contains(String entityId, Object id) {
        Object key = key(id);
        return key != null && table(entityId).containsKey(key);
    }

    /** Loads one row, or null when the store has none with that id. */
    public static synchronized DynamicObject load(String entityId, Object id) {
        Object key = key(id);
        Map<String, Object> raw = key == null ? null : table(entityId).get(key);
        return raw == null ? null : fromRaw(EntityMetadataCache.getDataEntityType(entityId), raw);
    }

    /** Loads a referenced row; a reference to an entity without design or row gives null. */
    public static DynamicObject loadReference(String entityId, Object id) {
        if (!EntityMetadataCache.exists(entityId)) {
            return null;
        }
        return load(entityId, id);
    }

    public static synchronized List<DynamicObject> loadAll(String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> raw : table(entityId).values()) {
            rows.add(fromRaw(type, raw));
        }
        return rows;
    }

    /** Saves a record: gives it and its entry rows ids where they have none, and keeps a copy. */
    public static synchronized DynamicObject save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        boolean isNew = key(object.getPkValue()) == null || !table(type.getName()).containsKey(key(object.getPkValue()));
        assignIds(object);
        if (type.isStored()) {
            stamp(object, isNew);
        }
        if ("treebasedata".equals(type.getKind())) {
            tree(object);
        }
        table(type.getName()).put(key(object.getPkValue()), toRaw(object));
        return object;
    }

    public static synchronized boolean delete(String entityId, Object id) {
        Object key = key(id);
        Map<String, Object> removed = key == null ? null : table(entityId).remove(key);
        if (removed != null && removed.get("parent") != null) {
            Object parentId = removed.get("parent");
            Map<String, Object> parent = table(entityId).get(parentId);
            if (parent != null) {
                parent.put("isleaf", table(entityId).values().stream().noneMatch(r -> parentId.equals(r.get("parent"))));
            }
        }
        return removed != null;
    }

    private static void assignIds(DynamicObject object) {
        Object id = key(object.getPkValue());
        if (id == null) {
            object.set("id", nextId());
        } else if (id instanceof Long) {
            seen((Long) id);
        }
        for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static void stamp(DynamicObject object, boolean isNew) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        if (isNew && object.getRaw("creator") == null) {
            object.set("creator", userId);
        }
        if (isNew && object.getRaw("createtime") == null) {
            object.set("createtime", now);
        }
        object.set("modifier", userId);
        object.set("modifytime", now);
    }

    /** Keeps the long number, level and leaf flag of a tree row and its parent. */
    private static void tree(DynamicObject object) {
        String entityId = object.getDataEntityType().getName();
        Object id = key(object.getPkValue());
        Object parentId = key(object.getRaw("parent") instanceof DynamicObject ? ((DynamicObject) object.getRaw("parent")).getPkValue() : object.getRaw("parent"));
        Map<String, Object> parent = parentId == null ? null : table(entityId).get(parentId);
        String number = object.getString("number");
        String longNumber = object.getString("longnumber");
        if (longNumber == null || longNumber.isEmpty()) {
            object.set("longnumber", parent == null ? number : parent.get("longnumber") + "." + number);
        }
        if (object.getInt("level") == 0) {
            object.set("level", parent == null ? 1 : ((Number) parent.get("level")).intValue() + 1);
        }
        object.set("isleaf", table(entityId).values().stream().noneMatch(r -> id.equals(r.get("parent"))));
        if (parent != null) {
            parent.put("isleaf", false);
        }
    }

    /** The kept form of a record: plain values, references as ids. */
    public static Map<String, Object> toRaw(DynamicObject object) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
            Object value = object.getRaw(p.getName());
            if (p instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (Collection<DynamicObject>) value) {
                    rows.add(toRaw(row));
                }
                raw.put(p.getName(), rows);
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (Collection<DynamicObject>) value) {
                    Object ref = refId(row.getRaw("fbasedataid"));
                    if (ref != null) {
                        ids.add(ref);
                    }
                }
                raw.put(p.getName(), ids);
            } else if (p instanceof BasedataProp) {
                raw.put(p.getName(), refId(value));
            } else if (value instanceof LocaleString) {
                OrmLocaleValue copy = new OrmLocaleValue();
                copy.putAll((LocaleString) value);
                raw.put(p.getName(), copy);
            } else if (value instanceof Date) {
                raw.put(p.getName(), new Date(((Date) value).getTime()));
            } else {
                raw.put(p.getName(), value);
            }
        }
        return raw;
    }

    /** Builds a typed record from its kept form. */
    public static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object value = e.getValue();
            if (p == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(p.getName());
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(fromRaw(((EntryProp) p).getItemType(), row));
                }
            } else if (p instanceof MulBasedataProp) {
                object.set(p.getName(), value);
            } else if (p instanceof BasedataProp) {
                object.putRaw(p.getName(), value);
            } else if (value instanceof LocaleString) {
                OrmLocaleValue copy = new OrmLocaleValue();
                copy.putAll((LocaleString) value);
                object.putRaw(p.getName(), copy);
            } else if (value instanceof Date) {
                object.putRaw(p.getName(), new Date(((Date) value).getTime()));
            } else {
                object.putRaw(p.getName(), value);
            }
        }
        return object;
    }

    private static Object refId(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).getPkValue());
        }
        return key(value);
    }

    /** An id as a row's key: the long id, or the text of an entity with text ids ("lrb"); null when there is none. */
    private static Object key(Object id) {
        Long value = toId(id);
        if (value != null || id == null || id instanceof Number) {
            return value;
        }
        String text = id.toString().trim();
        return text.isEmpty() || text.matches("-?\\d+") ? null : text;
    }

    /** An id as the store keys it; null, 0 and "" are no id. */
    public static Long toId(Object id) {
        if (id == null) {
            return null;
        }
        long value;
        if (id instanceof Number) {
            value = ((Number) id).longValue();
        } else {
            String text = id.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                value = Long.parseLong(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return value == 0L ? null : value;
    }
}
