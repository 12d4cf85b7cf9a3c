// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.BindingContext;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** Edit of a basedata field: the picker (F7) fires its listeners. */
public class BasedataEdit extends FieldEdit {

    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** Host side: the user opens the picker. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
    }

    /** Host side: the user picked a value. */
    public void fireAfterF7Select(AfterF7SelectEvent event) {
        for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
            listener.afterF7Select(event);
        }
    }

    /** The page holds a basedata value as {pk, name, number}. */
    @Override
    public Object getBindingValue(BindingContext context) {
        Object value = super.getBindingValue(context);
        return value instanceof DynamicObject ? toBindingValue((DynamicObject) value) : value;
    }

    protected static Object[] toBindingValue(DynamicObject object) {
        return new Object[]{object.getPkValue(), text(object, "name"), text(object, "number")};
    }

    private static Object text(DynamicObject object, String property) {
        try {
            return object.get(property);
        } catch (RuntimeException e) {
            // the referenced entity has no such property
            return null;
        }
    }
}
