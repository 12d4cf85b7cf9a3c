// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

/** A list is about to open a record's edit page; a plug-in may change how. */
public class BeforeShowBillFormEvent {

    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(BillShowParameter parameter) {
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
