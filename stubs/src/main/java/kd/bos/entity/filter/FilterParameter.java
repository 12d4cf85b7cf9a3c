// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters one part of a filter panel (fast, common or scheme filter) gives. */
public class FilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();

    public FilterParameter() {
    }

    public FilterParameter(List<QFilter> qFilters) {
        setQFilters(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }
}
