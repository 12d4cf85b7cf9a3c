// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

/** A tree node was checked or unchecked. */
public class TreeNodeCheckEvent extends TreeNodeEvent {

    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public boolean getChecked() {
        return checked;
    }
}
