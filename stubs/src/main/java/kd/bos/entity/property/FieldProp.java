// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

/**
 * A field of a form design; its kind is the design's field type (text, localetext, integer, long,
 * decimal, attachment ...). Converts what is set into the kept value.
 */
public class FieldProp extends DynamicProperty {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM", "yyyy/MM/dd"};

    private final String kind;

    public FieldProp(String name, String kind) {
        super(name);
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public Object getDefaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "localetext":
                return new OrmLocaleValue();
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    @Override
    public Object convert(Object value) {
        switch (kind) {
            case "text":
                return value == null ? "" : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value);
            case "localetext":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue text = new OrmLocaleValue();
                if (value instanceof LocaleString) {
                    text.putAll((LocaleString) value);
                } else if (value != null) {
                    text.setLocaleValue(String.valueOf(value));
                }
                return text;
            case "integer":
                return value == null || "".equals(value) ? 0 : toDecimal(value).intValue();
            case "long":
                return value == null || "".equals(value) ? 0L : toDecimal(value).longValue();
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : toDecimal(value);
            default:
                return value;
        }
    }

    protected BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(getName() + ": " + value + " is not a number");
        }
    }

    /** Parses the date texts that data files and imports carry. */
    public static Date parseDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.length() > 10 && text.charAt(10) == 'T') {
            text = text.substring(0, 10) + " " + text.substring(11);
        }
        for (String pattern : DATE_PATTERNS) {
            if (text.length() != pattern.length()) {
                continue;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new KDBizException("not a date: " + text);
    }
}
