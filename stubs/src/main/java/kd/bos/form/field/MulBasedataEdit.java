// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.BindingContext;

/** Edit of a multi-basedata field. */
public class MulBasedataEdit extends BasedataEdit {

    /** The page holds the value as a list of {pk, name, number}, one per picked row. */
    @Override
    public Object getBindingValue(BindingContext context) {
        DynamicObject dataEntity = context.getDataEntity();
        Object value = dataEntity == null ? null : dataEntity.get(key);
        if (!(value instanceof List)) {
            return value;
        }
        List<Object[]> values = new ArrayList<>();
        for (Object row : (List<?>) value) {
            DynamicObject picked = ((DynamicObject) row).getDynamicObject("fbasedataid");
            if (picked != null) {
                values.add(toBindingValue(picked));
            }
        }
        return values;
    }
}
