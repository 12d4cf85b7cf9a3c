// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a list's filter panel: the field it filters and its default value(s). */
public class FilterColumn {

    private final String fieldName;
    private final LocaleString caption;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = new LocaleString(caption);
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(defaultValues));
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<>(defaultValues);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public String toString() {
        return fieldName + "=" + defaultValues;
    }
}
