// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

import java.util.EventObject;

/** A hyperlink cell was clicked; the source is the grid, list or report. */
public class HyperLinkClickEvent extends EventObject {

    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
