// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

/** A hint shown under a field (an error, a warning or, when success is set, a check mark). */
public class FieldTip {

    public enum FieldTipsLevel {
        Info
    }

    public enum FieldTipsTypes {
        others
    }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String content;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String content) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.content = content;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getContent() {
        return content;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + " " + level + (success ? " success" : "") + (content == null || content.isEmpty() ? "" : " " + content);
    }
}
