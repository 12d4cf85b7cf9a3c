// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    default void beforeF7Select(BeforeFilterF7SelectEvent evt) {
    }
}
