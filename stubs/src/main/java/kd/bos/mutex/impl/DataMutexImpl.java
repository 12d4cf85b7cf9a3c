// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The network lock table: one lock per record (entity and id), held by a user for an operation. */
public class DataMutexImpl {

    private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    /** Takes the record's lock for the current user; false (and a message naming the holder) when another user holds it. */
    public boolean require(String entityKey, String dataId, String operationKey, StringBuilder message) {
        long userId = RequestContext.get().getCurrUserId();
        Lock lock = LOCKS.putIfAbsent(key(entityKey, dataId), new Lock(userId, operationKey));
        if (lock != null && lock.userId != userId) {
            if (message != null) {
                message.append(String.format("%s正在对该数据执行“%s”，请稍后再试。", userName(lock.userId), lock.operationKey));
            }
            return false;
        }
        return true;
    }

    /** Releases the record's lock if the current user holds it. */
    public boolean release(String entityKey, String dataId, String operationKey) {
        Lock lock = LOCKS.get(key(entityKey, dataId));
        return lock != null && lock.userId == RequestContext.get().getCurrUserId() && LOCKS.remove(key(entityKey, dataId), lock);
    }

    /** Drops every lock, as when all pages are gone. */
    public static void releaseAll() {
        LOCKS.clear();
    }

    /** Who holds the record's lock ("userid", "opkey", "groupid"), or null when it is free. */
    public Map<String, String> getLockInfo(String dataId, String groupId, String entityKey) {
        Lock lock = LOCKS.get(key(entityKey, dataId));
        if (lock == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", String.valueOf(lock.userId));
        info.put("opkey", lock.operationKey);
        info.put("groupid", groupId);
        return info;
    }

    private static String key(String entityKey, String dataId) {
        return entityKey + "#" + dataId;
    }

    private static String userName(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
        return user == null ? String.valueOf(userId) : user.getString("name");
    }

    private static final class Lock {

        private final long userId;
        private final String operationKey;

        private Lock(long userId, String operationKey) {
            this.userId = userId;
            this.operationKey = operationKey;
        }
    }
}
