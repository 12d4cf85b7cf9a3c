// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

/** Size of a page opened as a dialog. */
public class StyleCss {

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
