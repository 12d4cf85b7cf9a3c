// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
