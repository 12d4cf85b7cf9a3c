// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Gives a list its rows: the entity's rows that pass the list's filters, with the list's columns.
 * A multi-basedata or attachment column holds the record's collection. Plug-ins hand the list
 * their own provider to change the rows.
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
        Map<String, String> columns = Query.columns(selectFields);
        List<String> flat = new ArrayList<>();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!isCollection(column.getValue())) {
                flat.add(column.getValue() + " " + column.getKey());
            }
        }
        DynamicObjectCollection rows = Query.rows(entityId, String.join(",", flat), filters, orderBy, -1);
        boolean withCollections = flat.size() < columns.size();
        DynamicObjectCollection page = new DynamicObjectCollection(withCollections ? Query.rowType(entityId, columns.keySet()) : rows.getDynamicObjectType(), null);
        for (int i = start; i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            DynamicObject row = rows.get(i);
            if (withCollections) {
                DynamicObject record = Store.load(entityId, row.get("id"));
                DynamicObject full = new DynamicObject(page.getDynamicObjectType());
                columns.forEach((key, path) -> full.putRaw(key, isCollection(path) ? record.get(path) : row.get(key)));
                page.add(full);
            } else {
                page.add(row);
            }
        }
        return page;
    }

    private boolean isCollection(String path) {
        return EntityMetadataCache.getDataEntityType(entityId).getProperty(path) instanceof MulBasedataProp;
    }
}
