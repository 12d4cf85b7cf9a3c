// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
