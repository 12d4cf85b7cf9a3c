// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.algo;

import kd.bos.algo.input.CollectionInput;
import kd.bos.host.MemoryDataSet;

/**
 * Builds DataSets in memory.
 */
public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSet createDataSet(CollectionInput input) {
        return new MemoryDataSet(input.getRowMeta(), input.getRows());
    }

    @Override
    public String toString() {
        return algoKey;
    }
}
