// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

/** A page is about to close; a plug-in may cancel or skip the unsaved-changes check. */
public class BeforeClosedEvent {

    private boolean checkDataChange;
    private boolean cancel;

    public BeforeClosedEvent(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
