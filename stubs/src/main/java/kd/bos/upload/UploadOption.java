// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.upload;

/** How the upload dialog is shown: title, file suffix, size limit, one or many files. */
public class UploadOption {

    private boolean multiple;
    private String title;
    private String suffix;
    private long limitSize;

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public long getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(long limitSize) {
        this.limitSize = limitSize;
    }

    @Override
    public String toString() {
        return "{title=" + title + ", suffix=" + suffix + ", limitsize=" + limitSize + ", multiple=" + multiple + "}";
    }
}
