// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A hint shown beside a field: a title and a message. */
public class Tips {

    private final String type;
    private final LocaleString title;
    private final LocaleString content;
    private final boolean showIcon;
    private final Object config;

    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, Object config) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.showIcon = showIcon;
        this.config = config;
    }

    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public Object getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title.getLocaleValue()) + ": " + (content == null ? "" : content.getLocaleValue());
    }
}
