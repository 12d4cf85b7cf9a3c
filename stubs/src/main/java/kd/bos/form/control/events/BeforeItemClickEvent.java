// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

/** A toolbar item is about to act; a plug-in may cancel. */
public class BeforeItemClickEvent extends ItemClickEvent {

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
