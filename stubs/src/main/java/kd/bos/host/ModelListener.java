// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Who hears a model's changes: the page, which hands them to its plug-ins.
 */
public interface ModelListener {

    void propertyChanged(PropertyChangedArgs args);

    /** A field is about to change: its old value is still in place. */
    default void beforePropertyChanged(PropertyChangedArgs args) {
    }

    /** Rows of an entry were deleted. */
    default void afterDeleteRow(AfterDeleteRowEventArgs args) {
    }
}
