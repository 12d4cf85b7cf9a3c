// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        record("text", text);
    }

    public String getText() {
        return text;
    }
}
