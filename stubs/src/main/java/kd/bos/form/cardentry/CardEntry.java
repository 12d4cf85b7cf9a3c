// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards, one card per row. */
public class CardEntry extends EntryGrid {

    /** Selects a card: it gets the focus. */
    public void selectCard(int row) {
        record("selectcard", row);
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, row);
        }
    }

    /** Shows or hides controls inside one card. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        record(String.join(",", keys) + "[" + row + "] visible", visible);
    }
}
