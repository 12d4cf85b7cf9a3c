// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {

    public DateTimeProp(String name) {
        super(name, "datetime");
    }
}
