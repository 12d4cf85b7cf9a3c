// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

/** A custom event sent to a page, named by its key. */
public class CustomEventArgs {

    private final String key;

    public CustomEventArgs(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
