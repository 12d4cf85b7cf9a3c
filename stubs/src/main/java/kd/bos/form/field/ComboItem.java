// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One choice of a combo field: the stored value and the caption shown. */
public class ComboItem {

    private String id;
    private String value;
    private LocaleString caption;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return value + ":" + (caption == null ? "" : caption.getLocaleValue());
    }
}
