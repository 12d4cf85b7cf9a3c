// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.entity;

/**
 * The value of a multi-language text field.
 */
public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
