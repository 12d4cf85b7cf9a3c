// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control;

/** An embedded web page. */
public class IFrame extends Control {

    private String src;

    public void setSrc(String src) {
        this.src = src;
        record("src", src);
    }

    public String getSrc() {
        return src;
    }
}
