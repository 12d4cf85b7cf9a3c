// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** A filter bar is being built; the source is the filter container. */
public class FilterContainerInitEvent extends EventObject {

    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns,
            List<FilterColumn> schemeFilterColumns, List<FilterColumn> fastFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
