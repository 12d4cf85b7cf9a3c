// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    default void afterF7Select(AfterF7SelectEvent evt) {
    }
}
