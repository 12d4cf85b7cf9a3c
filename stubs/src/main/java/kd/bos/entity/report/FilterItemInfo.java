// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;

/** One field of a report's filter panel and the value chosen for it. */
public class FilterItemInfo {

    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate() {
        return FieldProp.parseDate(value);
    }

    /** The value as a number; a basedata value gives its id, no value gives 0. */
    public long getLong() {
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (plain instanceof Number) {
            return ((Number) plain).longValue();
        }
        return plain == null || plain.toString().trim().isEmpty() ? 0L : Long.parseLong(plain.toString().trim());
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
