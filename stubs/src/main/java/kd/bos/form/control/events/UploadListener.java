// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}
