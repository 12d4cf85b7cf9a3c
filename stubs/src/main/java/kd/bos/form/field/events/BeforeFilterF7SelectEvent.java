// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The picker of a basedata filter column (of a filter bar or filter grid) is about to open; the
 * source is the control. The picker shows the rows that pass getQfilters() and the custom filters.
 */
public class BeforeFilterF7SelectEvent extends EventObject {

    private final String fieldName;
    private final String refEntityId;
    private final List<QFilter> qfilters;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The entity the column refers to. */
    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
