// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** A tree list is about to read its tree nodes; filters added here narrow them. */
public class BuildTreeListFilterEvent {

    private final List<QFilter> filters;

    public BuildTreeListFilterEvent(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
