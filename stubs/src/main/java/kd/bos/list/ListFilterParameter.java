// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Filters a list (or picker) shows its rows by: the QFilter list plus the filter set on it. */
public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    /** The live list: filters a plug-in adds to it apply. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** Sets the filter; a later call replaces the filter set before. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
