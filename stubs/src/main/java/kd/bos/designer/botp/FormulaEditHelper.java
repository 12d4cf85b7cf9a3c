// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;
import kd.bos.host.Screen;

/** Edits a formula text field from the buttons of a formula editor. */
public class FormulaEditHelper {

    /** Appends the text (from the button with this key) to the formula field's value. */
    public static void insertExpression(IFormView view, String buttonKey, String fieldKey, String text) {
        Object value = view.getModel().getValue(fieldKey);
        String formula = value == null ? "" : String.valueOf(value);
        view.getModel().setValue(fieldKey, formula + (text == null ? "" : text));
    }

    /** Moves the text cursor of the field; only the page shows it. */
    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        Screen.show("[view] " + fieldKey + " cursorindex=" + index);
    }
}
