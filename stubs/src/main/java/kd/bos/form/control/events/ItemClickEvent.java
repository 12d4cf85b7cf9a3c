// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A toolbar item was clicked; the source is the toolbar. */
public class ItemClickEvent extends EventObject {

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
