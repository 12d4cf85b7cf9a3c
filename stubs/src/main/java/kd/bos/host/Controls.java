// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

/**
 * Creates the control of a key: the kind that the form design's "controls" names, else the kind of
 * its field, else a well-known key's kind, else a button.
 */
public final class Controls {

    private static final Map<String, Supplier<Control>> KINDS = new HashMap<>();

    static {
        KINDS.put("button", Button::new);
        KINDS.put("label", Label::new);
        KINDS.put("image", Image::new);
        KINDS.put("iframe", IFrame::new);
        KINDS.put("entrygrid", EntryGrid::new);
        KINDS.put("cardentry", CardEntry::new);
        KINDS.put("filtergrid", FilterGrid::new);
        KINDS.put("treeview", TreeView::new);
        KINDS.put("chart", PointLineChart::new);
        KINDS.put("tab", Tab::new);
        KINDS.put("filtercontainer", FilterContainer::new);
        KINDS.put("billlist", BillList::new);
        KINDS.put("reportlist", ReportList::new);
        KINDS.put("reportfilter", ReportFilter::new);
        KINDS.put("text", TextEdit::new);
        KINDS.put("field", FieldEdit::new);
        KINDS.put("basedata", BasedataEdit::new);
        KINDS.put("org", OrgEdit::new);
        KINDS.put("mulbasedata", MulBasedataEdit::new);
        KINDS.put("combo", ComboEdit::new);
        KINDS.put("mulcombo", MulComboEdit::new);
        KINDS.put("date", DateEdit::new);
        KINDS.put("toolbar", Control::new);
    }

    private Controls() {
    }

    /** A kind may name what the control shows after a colon: "billlist:<entityId>" is a list placed on a form. */
    public static Control create(FormView view, String key) {
        Supplier<Control> kind = KINDS.get(view.getControlKind(key).split(":")[0]);
        if (kind == null) {
            throw new IllegalArgumentException("unknown control kind " + view.getControlKind(key) + " of " + key);
        }
        return kind.get();
    }

    /** The control kind of a field, or of a well-known key. */
    public static String kindOf(String key, IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            return "entrygrid";
        }
        if (property instanceof MulBasedataProp) {
            return "mulbasedata";
        }
        if (property instanceof BasedataProp) {
            return "bos_org".equals(((BasedataProp) property).getBaseEntityId()) ? "org" : "basedata";
        }
        if (property instanceof MulComboProp) {
            return "mulcombo";
        }
        if (property instanceof ComboProp) {
            return "combo";
        }
        if (property instanceof DateProp) {
            return "date";
        }
        if (property instanceof FieldProp) {
            return "text".equals(((FieldProp) property).getKind()) ? "text" : "field";
        }
        switch (key) {
            case "billlistap":
                return "billlist";
            case "treeview":
                return "treeview";
            case "filtercontainerap":
                return "filtercontainer";
            case "reportlistap":
                return "reportlist";
            case "reportfilterap":
                return "reportfilter";
            case "toolbarap":
            case "tbmain":
                return "toolbar";
            default:
                return "button";
        }
    }
}
