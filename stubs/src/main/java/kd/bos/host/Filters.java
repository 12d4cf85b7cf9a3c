// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates QFilters in memory against records: paths follow references, entries and multi-basedata
 * rows (a condition on a row path holds when any row matches, or the row the query is expanding).
 */
public final class Filters {

    private Filters() {
    }

    public static boolean test(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !test(filter, object, bound)) {
                return false;
            }
        }
        return true;
    }

    public static boolean test(QFilter filter, DynamicObject object, Map<String, DynamicObject> bound) {
        boolean result = condition(filter, object, bound);
        for (int i = 0; i < filter.getNests().size(); i++) {
            boolean nested = test(filter.getNests().get(i), object, bound);
            result = "or".equals(filter.getJoins().get(i)) ? result || nested : result && nested;
        }
        return result;
    }

    private static boolean condition(QFilter filter, DynamicObject object, Map<String, DynamicObject> bound) {
        String property = filter.getProperty();
        List<Object> candidates;
        if (property.matches("-?\\d+(\\.\\d+)?")) {
            candidates = Collections.singletonList(new BigDecimal(property));
        } else {
            candidates = values(object, property, bound, "");
        }
        String cp = filter.getCP();
        if (QCP.not_in.equals(cp) || "!=".equals(cp) || "<>".equals(cp) || QCP.is_notnull.equals(cp) || "not like".equals(cp)) {
            // holds when no value matches the positive condition
            String positive = QCP.not_in.equals(cp) ? QCP.in : QCP.is_notnull.equals(cp) ? QCP.is_null : "not like".equals(cp) ? QCP.like : "=";
            if (candidates.isEmpty()) {
                return !QCP.is_null.equals(positive);
            }
            for (Object candidate : candidates) {
                if (!matches(candidate, positive, filter.getValue())) {
                    return true;
                }
            }
            return false;
        }
        if (candidates.isEmpty()) {
            return QCP.is_null.equals(cp);
        }
        for (Object candidate : candidates) {
            if (matches(candidate, cp, filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches from a record: one, or one per row of the entries it passes. */
    public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> bound, String prefix) {
        List<Object> result = new ArrayList<>();
        if (object.containsProperty(path)) {
            Object value = object.get(path);
            if (value instanceof DynamicObjectCollection && object.getDataEntityType().getProperty(path) instanceof MulBasedataProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (DynamicObject row : rows) {
                    result.add(row.getRaw("fbasedataid") instanceof DynamicObject ? ((DynamicObject) row.getRaw("fbasedataid")).getPkValue() : row.getRaw("fbasedataid"));
                }
                return result;
            }
            result.add(value);
            return result;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            result.add(object.get(path));
            return result;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        if (!object.containsProperty(head)) {
            throw new ORMDesignException("属性“" + path + "”不存在于实体“" + object.getDataEntityType().getName() + "”");
        }
        IDataEntityProperty p = object.getDataEntityType().getProperty(head);
        if (p instanceof BasedataProp && "id".equals(rest)) {
            Object raw = object.getRaw(head);
            result.add(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw);
            return result;
        }
        Object value = object.get(head);
        if (value instanceof DynamicObjectCollection) {
            DynamicObject boundRow = bound == null ? null : bound.get(prefix + head);
            Collection<DynamicObject> rows = boundRow != null ? Collections.singletonList(boundRow) : (DynamicObjectCollection) value;
            for (DynamicObject row : rows) {
                result.addAll(values(row, rest, bound, prefix + head + "."));
            }
        } else if (value instanceof DynamicObject) {
            result.addAll(values((DynamicObject) value, rest, bound, prefix + head + "."));
        } else {
            result.add(null);
        }
        return result;
    }

    public static boolean matches(Object value, String cp, Object expected) {
        value = plain(value);
        switch (cp) {
            case "=":
                return same(value, expected);
            case ">":
                return compare(value, expected) > 0;
            case ">=":
                return compare(value, expected) >= 0;
            case "<":
                return compare(value, expected) < 0;
            case "<=":
                return compare(value, expected) <= 0;
            case QCP.in:
                for (Object item : items(expected)) {
                    if (same(value, item)) {
                        return true;
                    }
                }
                return false;
            case QCP.like:
                return value != null && like(String.valueOf(value), String.valueOf(plain(expected)));
            case QCP.is_null:
                return isNull(value);
            default:
                throw new IllegalArgumentException("QFilter: unknown compare " + cp);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    public static List<Object> items(Object expected) {
        List<Object> items = new ArrayList<>();
        if (expected instanceof Collection) {
            items.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                items.add(Array.get(expected, i));
            }
        } else {
            items.add(expected);
        }
        return items;
    }

    private static boolean same(Object value, Object expected) {
        expected = plain(expected);
        if (isNull(value) && isNull(expected)) {
            return true;
        }
        if (value instanceof Boolean || expected instanceof Boolean) {
            return bool(value) == bool(expected);
        }
        BigDecimal a = number(value);
        BigDecimal b = number(expected);
        if (a != null && b != null && (value instanceof Number || expected instanceof Number)) {
            return a.compareTo(b) == 0;
        }
        if (value == null && b != null && b.signum() == 0) {
            // an empty reference is id 0
            return true;
        }
        if (value instanceof Date || expected instanceof Date) {
            Date d1 = FieldProp.parseDate(value);
            Date d2 = FieldProp.parseDate(expected);
            return d1 != null && d2 != null && d1.getTime() == d2.getTime();
        }
        return value != null && expected != null && String.valueOf(value).equals(String.valueOf(expected));
    }

    private static int compare(Object value, Object expected) {
        expected = plain(expected);
        if (value == null || expected == null) {
            return value == null && expected == null ? 0 : value == null ? -1 : 1;
        }
        if (value instanceof Date || expected instanceof Date) {
            return FieldProp.parseDate(value).compareTo(FieldProp.parseDate(expected));
        }
        BigDecimal a = number(value);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return String.valueOf(value).compareTo(String.valueOf(expected));
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }
}
