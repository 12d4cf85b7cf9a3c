// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.form.BindingContext;

public class DateEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        record("mindate", format(minDate));
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        record("maxdate", format(maxDate));
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    /** The page holds a date as text, "yyyy-MM-dd". */
    @Override
    public Object getBindingValue(BindingContext context) {
        Object value = super.getBindingValue(context);
        return value instanceof Date ? format((Date) value) : value;
    }

    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
