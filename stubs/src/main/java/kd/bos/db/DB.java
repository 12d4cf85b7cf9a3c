// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.nextId();
    }
}
