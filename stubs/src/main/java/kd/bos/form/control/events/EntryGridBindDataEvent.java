// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

/** An entry grid is showing its rows; the source is the grid. */
public class EntryGridBindDataEvent extends EventObject {

    private final List<RowDataEntity> rows;
    private boolean reloadRows;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
        super(source);
        this.rows = rows;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    /** Whether a plug-in changed the rows, so the grid shows them again. */
    public boolean isReloadRows() {
        return reloadRows;
    }

    public void setReloadRows(boolean reloadRows) {
        this.reloadRows = reloadRows;
    }
}
