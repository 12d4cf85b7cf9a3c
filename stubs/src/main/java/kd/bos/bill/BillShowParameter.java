// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens the edit page of one bill or basedata record (pkId), or a new one. */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** The parameters the bill page is shown with: this one. */
    public FormShowParameter getShowParameter() {
        return this;
    }
}
