// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

import kd.bos.form.control.events.SearchClickEvent;

/** The search of a list's filter bar was clicked. */
public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
