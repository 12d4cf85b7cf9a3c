// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
