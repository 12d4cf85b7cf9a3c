package kd.taxc.tdm.common.util;

import kd.bos.db.DB;

/**
 * Database helpers.
 */
public class DBUtils {

    /**
     * A new primary key for a row of the entity or table, unique among all keys handed out, for
     * a record that is given its id before it is saved (or that only reserves one).
     */
    public static long getLongId(String entityOrTable) {
        return DB.genLongId(entityOrTable);
    }
}
