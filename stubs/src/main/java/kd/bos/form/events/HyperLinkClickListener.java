// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
