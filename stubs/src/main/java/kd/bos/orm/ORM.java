// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/**
 * Queries over the store, as QueryServiceHelper.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.rows(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.rows(entityName, selectFields, filters, orderBys, -1);
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Query.rows(entityName, selectFields, filters, null, -1).size();
    }
}
