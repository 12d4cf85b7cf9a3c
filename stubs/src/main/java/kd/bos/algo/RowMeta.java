// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.Arrays;

/**
 * The columns of a DataSet: names and types.
 */
public class RowMeta {

    private final String[] fieldNames;
    private final DataType[] dataTypes;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames;
        this.dataTypes = dataTypes;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public DataType[] getDataTypes() {
        return dataTypes;
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public int getFieldIndex(String name) {
        int index = Arrays.asList(fieldNames).indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("DataSet has no field " + name);
        }
        return index;
    }
}
