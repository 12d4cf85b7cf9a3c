// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.host.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Queries over the store, giving flat rows keyed by the select list's aliases or paths.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.rows(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.rows(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Query.rows(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.rows(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.rows(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.records(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.contains(entityName, pk);
    }

    /**
     * Every row is read into memory before the DataSet is built, whereas the platform's DataSet
     * reads from the database as it is iterated and must be closed.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = Query.rows(entityName, selectFields, filters, orderBys, -1);
        return MemoryDataSet.of(Query.keys(selectFields), rows);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = Query.rows(entityName, selectFields, filters, orderBys, top);
        return MemoryDataSet.of(Query.keys(selectFields), rows);
    }
}
