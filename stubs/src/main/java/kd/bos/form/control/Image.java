// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** An image control; used as an upload button, it fires upload and remove events. */
public class Image extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Host side: files were uploaded. */
    public void fireUpload(UploadEvent event) {
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
    }

    /** Host side: uploaded files were removed. */
    public void fireRemove(UploadEvent event) {
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.remove(event);
        }
    }
}
