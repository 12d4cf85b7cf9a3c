// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The conditions of a filter grid, in order. */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    @Override
    public String toString() {
        return filterRow.toString();
    }
}
