// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.operate;

import kd.bos.mutex.impl.DataMutexImpl;

/** Locks a record while a page edits it, so that another user's page cannot. */
public class MutexHelper {

    private static final DataMutexImpl MUTEX = new DataMutexImpl();

    /**
     * Takes the record's lock for the current user; true when it was free or already the user's.
     * The flag of the platform's signature is not modelled.
     */
    public static boolean require(String entityKey, Object dataId, String operationKey, Boolean flag, StringBuilder message) {
        return MUTEX.require(entityKey, String.valueOf(dataId), operationKey, message);
    }

    public static boolean release(String entityKey, String operationKey, Object dataId) {
        return MUTEX.release(entityKey, String.valueOf(dataId), operationKey);
    }
}
