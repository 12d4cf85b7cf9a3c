// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
