// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity;

/** A holder through which a method hands a value back to its caller. */
public class RefObject<T> {

    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
