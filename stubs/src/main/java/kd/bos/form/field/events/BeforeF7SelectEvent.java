// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A basedata field's picker is about to open; the source is the field's control. The picker
 * shows the rows that pass the show parameter's list filters and the custom filters.
 */
public class BeforeF7SelectEvent extends EventObject {

    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The picker's parameters (a ListShowParameter). */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** Replaces the custom filters with (a copy of) the given ones. */
    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
