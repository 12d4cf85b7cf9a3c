// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Save,
    Delete
}
