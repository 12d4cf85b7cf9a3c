// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/**
 * The search of a filter bar was clicked. The source is the filter container. The filter values
 * are grouped as "fastfilter", "customfilter" and "schemefilter"; each entry holds lists under
 * "FieldName" and "Value".
 */
public class SearchClickEvent extends EventObject {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterModel filterModel = new FilterModel();

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }

    /** Turns filter values into QFilters. */
    public static class FilterModel {

        public FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> values) {
            return toParameter(values);
        }

        public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> values) {
            return toParameter(values);
        }

        public FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> values) {
            return toParameter(values);
        }

        private FilterParameter toParameter(List<Map<String, List<Object>>> values) {
            FilterParameter parameter = new FilterParameter();
            if (values == null) {
                return parameter;
            }
            for (Map<String, List<Object>> entry : values) {
                List<Object> fieldNames = entry.get("FieldName");
                List<Object> value = entry.get("Value");
                if (fieldNames == null || fieldNames.isEmpty() || value == null || value.isEmpty()) {
                    continue;
                }
                String compare = value.size() == 1 ? "=" : "in";
                Object filterValue = value.size() == 1 ? value.get(0) : new ArrayList<>(value);
                // One entry may name several fields: any of them may match.
                QFilter filter = null;
                for (Object fieldName : fieldNames) {
                    QFilter one = new QFilter(String.valueOf(fieldName), compare, filterValue);
                    filter = filter == null ? one : filter.or(one);
                }
                parameter.getQFilters().add(filter);
            }
            return parameter;
        }
    }
}
