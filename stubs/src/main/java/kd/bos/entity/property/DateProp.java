// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

public class DateProp extends FieldProp {

    public DateProp(String name) {
        super(name, "date");
    }

    protected DateProp(String name, String kind) {
        super(name, kind);
    }

    @Override
    public Object convert(Object value) {
        return parseDate(value);
    }
}
