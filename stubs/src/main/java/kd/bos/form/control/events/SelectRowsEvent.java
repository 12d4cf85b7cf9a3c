// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

/** The selected rows of a grid changed; the source is the grid. */
public class SelectRowsEvent extends EventObject {

    private final List<Integer> oldRows;
    private final List<Integer> newRows;

    public SelectRowsEvent(Object source, List<Integer> oldRows, List<Integer> newRows) {
        super(source);
        this.oldRows = oldRows;
        this.newRows = newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
