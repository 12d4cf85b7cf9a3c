// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Enter was pressed in a search box; the source is the control. */
public class SearchEnterEvent extends EventObject {

    public SearchEnterEvent(Object source) {
        super(source);
    }
}
