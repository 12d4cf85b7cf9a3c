// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, "boolean");
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value == null) {
            return Boolean.FALSE;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
