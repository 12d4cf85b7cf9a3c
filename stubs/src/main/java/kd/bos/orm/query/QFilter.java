// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition "property cp value", with further conditions joined by and / or. Joining changes this
 * filter and returns it; the joined conditions group from the left: a.or(b).and(c) is (a or b) and c.
 * The store evaluates it in memory (kd.bos.host.Filters).
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<String> joins = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    /** Parses "a=? and (b>=? or c like ?)" with the parameters in order. */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            joins.add("and");
            nests.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            joins.add("or");
            nests.add(filter);
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<String> getJoins() {
        return joins;
    }

    public List<QFilter> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** This condition and each condition joined to it, one filter each. */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value));
        for (QFilter nest : nests) {
            for (QFilter part : nest.recombine()) {
                parts.add(part);
            }
        }
        return parts.toArray(new QFilter[0]);
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < nests.size(); i++) {
            copy.joins.add(joins.get(i));
            copy.nests.add(nests.get(i).copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(condition());
        String last = null;
        for (int i = 0; i < nests.size(); i++) {
            String join = joins.get(i);
            if (last != null && !last.equals(join)) {
                text.insert(0, "(").append(")");
            }
            QFilter nest = nests.get(i);
            text.append(' ').append(join).append(' ').append(nest.nests.isEmpty() ? nest.toString() : "(" + nest + ")");
            last = join;
        }
        return text.toString();
    }

    private String condition() {
        if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            return property + " " + cp;
        }
        return property + " " + cp + " " + describe(value);
    }

    private static String describe(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value).replace(" 00:00:00", "");
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    items.add(describe(item));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(describe(Array.get(value, i)));
                }
            }
            return "(" + String.join(",", items) + ")";
        }
        return String.valueOf(value);
    }

    /** Reads QFilter.of expressions. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String expression, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\s*('(?:[^']|'')*'|<>|!=|>=|<=|=|>|<|\\(|\\)|,|\\?|[^\\s=<>!(),?]+)")
                    .matcher(expression);
            while (m.find()) {
                tokens.add(m.group(1));
            }
        }

        QFilter parse() {
            QFilter result = or();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("QFilter.of: cannot read " + tokens.subList(pos, tokens.size()));
            }
            return result;
        }

        private QFilter or() {
            QFilter left = and();
            while (peek("or")) {
                pos++;
                left = new QFilter("1", "=", 1).and(left).or(and());
            }
            return left;
        }

        private QFilter and() {
            QFilter left = atom();
            while (peek("and")) {
                pos++;
                left.and(atom());
            }
            return left;
        }

        private QFilter atom() {
            if (peek("(")) {
                pos++;
                QFilter inner = or();
                pos++;
                return inner;
            }
            String property = tokens.get(pos++);
            String op = tokens.get(pos++).toLowerCase();
            if ("is".equals(op)) {
                boolean not = peek("not");
                if (not) {
                    pos++;
                }
                pos++;
                return new QFilter(property, not ? QCP.is_notnull : QCP.is_null);
            }
            if ("not".equals(op)) {
                op = "not " + tokens.get(pos++).toLowerCase();
            }
            if (op.endsWith("in")) {
                pos++;
                List<Object> items = new ArrayList<>();
                while (!peek(")")) {
                    Object item = value();
                    if (item instanceof Collection) {
                        items.addAll((Collection<?>) item);
                    } else if (item != null && item.getClass().isArray()) {
                        for (int i = 0; i < Array.getLength(item); i++) {
                            items.add(Array.get(item, i));
                        }
                    } else {
                        items.add(item);
                    }
                    if (peek(",")) {
                        pos++;
                    }
                }
                pos++;
                return new QFilter(property, op, items);
            }
            return new QFilter(property, op, value());
        }

        private Object value() {
            String token = tokens.get(pos++);
            if ("?".equals(token)) {
                return params[param++];
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            try {
                return new java.math.BigDecimal(token);
            } catch (NumberFormatException e) {
                return token;
            }
        }

        private boolean peek(String token) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token);
        }
    }
}
