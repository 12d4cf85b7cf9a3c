// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.Screen;

/**
 * A control of a page, found by its key. The view creates it (see the form design's fields and
 * "controls") and hands itself in; what a plug-in sets on it is recorded as a "[view]" line.
 */
public class Control {

    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public boolean hasClickListeners() {
        return !clickListeners.isEmpty();
    }

    /** Host side: a click on this control. */
    public void fireClick() {
        EventObject event = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(event);
        }
    }

    /** Records a state a plug-in set on this control, as the console shows it. */
    protected void record(String property, Object value) {
        Screen.show("[view] " + key + " " + property + "=" + value);
    }
}
