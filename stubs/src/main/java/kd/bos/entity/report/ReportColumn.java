// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

/** A report column showing one field of the query's rows. */
public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private String caption;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey, String caption) {
        this.fieldKey = fieldKey;
        this.caption = caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
