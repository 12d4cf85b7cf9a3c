// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * A text in several languages, keyed by language ("zh_CN", "en_US", ...). The console runs in zh_CN.
 */
public class LocaleString extends HashMap<String, String> {

    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String value = get(CURRENT_LANG);
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
