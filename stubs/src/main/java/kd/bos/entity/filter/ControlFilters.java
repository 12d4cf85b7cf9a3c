// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The filters set on a list, by field name (e.g. "org.id"). */
public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The values chosen for the field; empty when the field is not filtered. */
    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }

    public void setFilter(String fieldName, String compareType, List<Object> value) {
        filters.put(fieldName, new ControlFilter(fieldName, compareType, value));
    }
}
