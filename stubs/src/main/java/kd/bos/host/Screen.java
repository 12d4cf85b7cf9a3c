// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

/**
 * What the platform would show a person: notifications, message boxes, opened forms and control
 * states, one plain line each. The console prints and clears it after every command; tests read it.
 */
public final class Screen {

    private static final List<String> LINES = new ArrayList<>();

    private Screen() {
    }

    public static synchronized void show(String line) {
        LINES.add(line);
    }

    /** Returns the lines shown since the last call and forgets them. */
    public static synchronized List<String> take() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }

    /** A value as the console prints it. */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof java.util.Date) {
            String text = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).toPlainString();
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject object = (kd.bos.dataentity.entity.DynamicObject) value;
            if (object.containsProperty("fbasedataid")) {
                return text(object.get("fbasedataid"));
            }
            String number = object.containsProperty("number") ? object.getString("number") : object.containsProperty("billno") ? object.getString("billno") : null;
            return number != null ? number : String.valueOf(object.getPkValue());
        }
        if (value instanceof java.util.Collection) {
            java.util.List<String> items = new java.util.ArrayList<>();
            for (Object item : (java.util.Collection<?>) value) {
                items.add(text(item));
            }
            return "[" + String.join(", ", items) + "]";
        }
        return String.valueOf(value);
    }

    /** The lines shown since the last {@link #take()}, without forgetting them. */
    public static synchronized List<String> peek() {
        return new ArrayList<>(LINES);
    }
}
