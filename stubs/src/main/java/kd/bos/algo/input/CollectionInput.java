// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.RowMeta;

/**
 * Rows given in memory for Algo.createDataSet.
 */
public class CollectionInput {

    private final RowMeta rowMeta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Collection<Object[]> getRows() {
        return rows;
    }
}
