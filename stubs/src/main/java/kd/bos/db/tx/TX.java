// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.db.tx;

/**
 * A transaction over the store: rolled back on close when marked so.
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
