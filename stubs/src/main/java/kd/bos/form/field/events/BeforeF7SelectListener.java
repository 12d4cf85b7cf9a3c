// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field.events;

/** A single method, so a plug-in can also register a method reference. */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
