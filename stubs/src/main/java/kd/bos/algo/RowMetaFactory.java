// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(fieldNames, dataTypes);
    }
}
