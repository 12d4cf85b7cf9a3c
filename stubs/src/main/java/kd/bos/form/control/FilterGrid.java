// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** A grid where the user builds filter conditions over the columns of an entity. */
public class FilterGrid extends Control {

    /** What the grid currently holds. */
    public class FilterGridState {

        public FilterCondition getFilterCondition() {
            if (filterCondition == null) {
                filterCondition = new FilterCondition();
            }
            return filterCondition;
        }
    }

    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;
    private FilterCondition filterCondition;

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Host side: the user opens the picker of a basedata condition. */
    public void fireBeforeF7Select(BeforeFilterF7SelectEvent event) {
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<>() : new ArrayList<>(filterColumns);
        record("filtercolumns", this.filterColumns);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        record("entitynumber", entityNumber);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void SetValue(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
        record("filter", filterCondition);
    }
}
