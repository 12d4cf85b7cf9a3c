// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Runs queries over the store: the select list ("id, org.name orgname, entryentity.amount")
 * gives flat rows keyed by alias or path, one per entry row where the list reaches into an entry.
 */
public final class Query {

    private Query() {
    }

    /** The stored records of an entity that pass the filters. */
    public static List<DynamicObject> records(String entityId, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : Store.loadAll(entityId)) {
            if (Filters.test(filters, object, null)) {
                result.add(object);
            }
        }
        return result;
    }

    public static DynamicObjectCollection rows(String entityId, String selectFields, QFilter[] filters, String orderBys, int top) {
        Map<String, String> columns = columns(selectFields);
        DynamicObjectType rowType = rowType(entityId, columns.keySet());
        List<DynamicObject> rows = new ArrayList<>();
        Map<DynamicObject, DynamicObject> sources = new java.util.IdentityHashMap<>();
        // This stub scans every stored record in memory and tests the filters in Java, where the
        // platform turns the query into SQL and runs it against its database.
        for (DynamicObject object : Store.loadAll(entityId)) {
            List<String> prefixes = collections(object.getDataEntityType(), columns.values());
            for (Map<String, DynamicObject> bound : bindings(object, prefixes, 0, new HashMap<>())) {
                if (!Filters.test(filters, object, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> column : columns.entrySet()) {
                    row.putRaw(column.getKey(), value(object, column.getValue(), bound, ""));
                }
                rows.add(row);
                sources.put(row, object);
            }
        }
        // an order field that the select list leaves out is read from the record itself
        sort(rows, orderBys, (row, key) -> row.getDataEntityType().getProperty(key) != null ? row.get(key) : sources.get(row).get(key));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    /** alias -> path of each item of a select list. */
    public static Map<String, String> columns(String selectFields) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            String path = words[0];
            String alias = words.length == 1 ? path : words[words.length - 1];
            columns.put(alias, path);
        }
        return columns;
    }

    public static DynamicObjectType rowType(String name, Collection<String> keys) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String key : keys) {
            type.addProperty(new DynamicProperty(key));
        }
        return type;
    }

    /** The entry and multi-basedata paths that the select list reaches into, outer ones first. */
    private static List<String> collections(DynamicObjectType type, Collection<String> paths) {
        List<String> prefixes = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType current = type;
            StringBuilder prefix = new StringBuilder();
            for (String segment : path.split("\\.")) {
                IDataEntityProperty p = current == null ? null : current.getProperty(segment);
                if (prefix.length() > 0) {
                    prefix.append('.');
                }
                prefix.append(segment);
                if (p instanceof EntryProp) {
                    add(prefixes, prefix.toString());
                    current = ((EntryProp) p).getItemType();
                } else if (p instanceof MulBasedataProp) {
                    add(prefixes, prefix.toString());
                    break;
                } else {
                    break;
                }
            }
        }
        return prefixes;
    }

    private static void add(List<String> prefixes, String prefix) {
        if (!prefixes.contains(prefix)) {
            prefixes.add(prefix);
        }
    }

    /** Each combination of rows of the collections (none bound where a collection is empty). */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject object, List<String> prefixes, int index, Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (index == prefixes.size()) {
            result.add(new HashMap<>(bound));
            return result;
        }
        String prefix = prefixes.get(index);
        int dot = prefix.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? object : bound.get(prefix.substring(0, dot));
        Object rows = owner == null ? null : owner.get(dot < 0 ? prefix : prefix.substring(dot + 1));
        if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
            return bindings(object, prefixes, index + 1, bound);
        }
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            bound.put(prefix, row);
            result.addAll(bindings(object, prefixes, index + 1, bound));
            bound.remove(prefix);
        }
        return result;
    }

    /** The flat value of a path: a reference as its id, a text as its locale value. */
    private static Object value(DynamicObject object, String path, Map<String, DynamicObject> bound, String prefix) {
        IDataEntityProperty p = object.getDataEntityType().getProperty(path);
        if (p != null) {
            if (p instanceof MulBasedataProp) {
                DynamicObject row = bound.get(prefix + path);
                return row == null ? null : id(row.getRaw("fbasedataid"));
            }
            if (p instanceof EntryProp) {
                return null;
            }
            if (p instanceof BasedataProp) {
                Object ref = object.get(path);
                return ref == null ? 0L : ((DynamicObject) ref).getPkValue();
            }
            Object value = object.get(path);
            return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return object.get(path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        IDataEntityProperty headProp = object.getDataEntityType().getProperty(head);
        if (headProp instanceof BasedataProp && "id".equals(rest)) {
            Object ref = object.get(head);
            return ref == null ? 0L : ((DynamicObject) ref).getPkValue();
        }
        Object next = object.get(head);
        if (next instanceof DynamicObjectCollection) {
            next = bound.get(prefix + head);
        }
        if (next instanceof DynamicObject) {
            DynamicObject nextObject = (DynamicObject) next;
            if (headProp instanceof MulBasedataProp && !"fbasedataid".equals(rest.split("\\.")[0]) && !"pkid".equals(rest)) {
                // "orgs.number" reads the referenced row itself
                nextObject = nextObject.getDynamicObject("fbasedataid");
                return nextObject == null ? null : value(nextObject, rest, bound, prefix + head + ".fbasedataid.");
            }
            return value(nextObject, rest, bound, prefix + head + ".");
        }
        return null;
    }

    private static Object id(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    /** Sorts rows by "a, b desc" over their keys. */
    public static void sort(List<DynamicObject> rows, String orderBys) {
        sort(rows, orderBys, DynamicObject::get);
    }

    private static void sort(List<DynamicObject> rows, String orderBys, java.util.function.BiFunction<DynamicObject, String, Object> reader) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBys.split(",")) {
            String[] words = item.trim().split("\\s+");
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> compare(reader.apply(a, key), reader.apply(b, key));
            if (desc) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public static List<String> keys(String selectFields) {
        return new ArrayList<>(Arrays.asList(columns(selectFields).keySet().toArray(new String[0])));
    }
}
