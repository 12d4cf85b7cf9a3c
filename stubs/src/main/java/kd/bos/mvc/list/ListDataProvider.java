// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/**
 * Gives a list its rows: the entity's rows that pass the list's filters, with the list's columns.
 * Plug-ins hand the list their own provider to change the rows.
 */
public class ListDataProvider {

    private String entityId;
    private String selectFields;
    private QFilter[] filters;
    private String orderBy;

    public void setContext(String entityId, String selectFields, QFilter[] filters, String orderBy) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = Query.rows(entityId, selectFields, filters, orderBy, -1);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int i = start; i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
