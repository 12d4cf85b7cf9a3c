// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A hyperlink cell of a bill list was clicked, on the row given. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
