// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
