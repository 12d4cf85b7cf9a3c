// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A reference to a row of another entity. The object keeps either the referenced DynamicObject
 * or its id, which it loads when read.
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        if (value instanceof String && !((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            // the id of an entity with text ids, e.g. a report type "lrb"
            return ((String) value).trim();
        }
        long id = toDecimal(value).longValue();
        return id == 0L ? null : id;
    }
}
