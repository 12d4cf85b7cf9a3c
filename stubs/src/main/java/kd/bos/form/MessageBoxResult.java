// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

/** The button a person pressed in a message box; getValue() keys the button captions. */
public enum MessageBoxResult {
    Cancel(2),
    Yes(6),
    No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
