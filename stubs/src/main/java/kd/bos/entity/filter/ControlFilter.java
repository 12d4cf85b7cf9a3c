// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter the user set on a list column: the field, how it compares, and the chosen values. */
public class ControlFilter {

    private final String fieldName;
    private final String compareType;
    private final List<Object> value;

    public ControlFilter(String fieldName, String compareType, List<Object> value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public List<Object> getValue() {
        return value;
    }
}
