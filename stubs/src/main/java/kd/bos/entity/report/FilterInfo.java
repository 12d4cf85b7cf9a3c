// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The values of a report's filter panel, by field. */
public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    /** Sets the field's value, replacing an earlier one. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item == null) {
            filterItems.add(new FilterItemInfo(propName, value));
        } else {
            item.setValue(value);
        }
    }

    /** The field's item, or null when the panel has no such field. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }

    public Date getDate(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDate();
    }

    public long getLong(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? 0L : item.getLong();
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
