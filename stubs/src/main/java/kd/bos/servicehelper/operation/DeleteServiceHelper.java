// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Deletes records from the store at once, without operation plug-ins.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Query.records(entityName, filters)) {
            if (Store.delete(entityName, record.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (Store.delete(type.getName(), pk)) {
                count++;
            }
        }
        return count;
    }
}
