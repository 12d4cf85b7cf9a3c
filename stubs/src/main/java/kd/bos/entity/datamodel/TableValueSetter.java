// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Values of many new entry rows, by field, for IDataModel.batchCreateNewEntryRow. */
public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field; values, if any, are that field's values in rows 0, 1, ... */
    public void addField(String field, Object... values) {
        fields.add(field);
        int column = fields.size() - 1;
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() <= column) {
                row.add(null);
            }
            row.set(column, values[i]);
        }
    }

    /** Adds a row; the values follow the order of the fields. */
    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of a field in a row, null when that row has none. */
    public Object get(String field, int row) {
        int column = fields.indexOf(field);
        List<Object> values = rows.get(row);
        return column < 0 || column >= values.size() ? null : values.get(column);
    }
}
