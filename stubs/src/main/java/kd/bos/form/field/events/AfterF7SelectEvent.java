// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A row was picked in a basedata field's picker (null when none); the source is the control. */
public class AfterF7SelectEvent extends EventObject {

    private final ListSelectedRow listSelectedRow;

    public AfterF7SelectEvent(Object source, ListSelectedRow listSelectedRow) {
        super(source);
        this.listSelectedRow = listSelectedRow;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }
}
