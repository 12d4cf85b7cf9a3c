// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows with named columns, read once as an iterator or, through copy(), again.
 */
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet copy();

    DataSet orderBy(String[] fields);

    int count(String field, boolean distinct);

    @Override
    void close();
}
