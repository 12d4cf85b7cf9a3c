// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;

/**
 * A record (or entry row, or query row) holding its values by property name, typed by its
 * DynamicObjectType. A basedata value is the referenced DynamicObject, loaded from the store when
 * it is first read; get("a.b") follows references.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), initialValue((DynamicProperty) p));
        }
    }

    private Object initialValue(DynamicProperty p) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType(), this);
        }
        return p.getDefaultValue();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /**
     * Reads the value under the key "id" whatever the type declares. The platform's DynamicObject
     * takes the key from the type's primary key property instead.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return read(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                Object value = values.get(ref.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? 0L : value;
            }
        }
        throw new ORMDesignException("属性“" + name + "”不存在于实体“" + type.getName() + "”");
    }

    private Object read(DynamicProperty p) {
        Object value = values.get(p.getName());
        // A basedata value still held as a bare id is looked up through Store on its first read
        // and replaced by the loaded record. If no record is found, the read gives null. The
        // platform does not load references on read: they are filled only when reference data is
        // loaded explicitly.
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            String entityId = p instanceof ItemClassProp ? String.valueOf(values.get(((ItemClassProp) p).getTypePropName()))
                    : ((BasedataProp) p).getBaseEntityId();
            DynamicObject ref = Store.loadReference(entityId, value);
            if (ref != null) {
                values.put(p.getName(), ref);
                return ref;
            }
            return null;
        }
        return value;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            throw new ORMDesignException("属性“" + name + "”不存在于实体“" + type.getName() + "”");
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            if (value instanceof Collection) {
                for (Object row : (Collection<?>) value) {
                    rows.add((DynamicObject) row);
                }
            }
            values.put(name, rows);
        } else if (p instanceof MulBasedataProp) {
            values.put(name, toMulBasedata((MulBasedataProp) p, value));
        } else {
            values.put(name, p.convert(value));
        }
    }

    private MulBasedataDynamicObjectCollection toMulBasedata(MulBasedataProp p, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getItemType(), this);
        if (value == null || "".equals(value)) {
            return rows;
        }
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) value);
        } else {
            items = java.util.Collections.singletonList(value);
        }
        for (Object item : items) {
            DynamicObject row = new DynamicObject(p.getItemType());
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                row.set("fbasedataid", ((DynamicObject) item).get("fbasedataid"));
            } else {
                row.set("fbasedataid", item);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Sets a value as kept, without conversion (the store's own loading). */
    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    /** The kept value, a basedata value possibly still an id. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? null : String.valueOf(value));
    }

    public long getLong(String name) {
        return toDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return toDecimal(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : toDecimal(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate(String name) {
        return FieldProp.parseDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    @Override
    public String toString() {
        IDataEntityType t = type;
        return t.getName() + "#" + getPkValue();
    }
}
