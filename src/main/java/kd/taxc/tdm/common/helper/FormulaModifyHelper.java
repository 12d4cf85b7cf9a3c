package kd.taxc.tdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.form.IFormView;

/**
 * Reads and edits the formulas of elements, where an element is referenced as ${name|code}.
 */
public class FormulaModifyHelper {

    private static final Pattern ELEMENT = Pattern.compile("\\$\\{([^}]*)}");
    private static final String ELEMENT_PREFIX = "${";
    private static final String ELEMENT_SUFFIX = "}";
    private static final String ABS = "abs(";

    /** The text inside each ${...} of the formula ("name|code"), in order and with repeats; empty for no formula. */
    public static List<String> getFormulaElementInfo(String formula) {
        List<String> elements = new ArrayList<>();
        if (formula == null) {
            return elements;
        }
        Matcher matcher = ELEMENT.matcher(formula);
        while (matcher.find()) {
            elements.add(matcher.group(1));
        }
        return elements;
    }

    /**
     * Deletes the last token of the formula field, as the backspace button of the formula editor
     * (with the key buttonKey) does: a whole element reference, "abs(", or else one character.
     */
    public static void backspaceFormula(IFormView view, String buttonKey, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        String formula = value == null ? "" : String.valueOf(value);
        if (formula.isEmpty()) {
            return;
        }
        int cut = formula.length() - 1;
        if (formula.endsWith(ELEMENT_SUFFIX) && formula.lastIndexOf(ELEMENT_PREFIX) >= 0) {
            cut = formula.lastIndexOf(ELEMENT_PREFIX);
        } else if (formula.endsWith(ABS)) {
            cut = formula.length() - ABS.length();
        }
        view.getModel().setValue(fieldKey, formula.substring(0, cut));
        FormulaEditHelper.setCursorIndex(view, fieldKey, cut);
    }
}
