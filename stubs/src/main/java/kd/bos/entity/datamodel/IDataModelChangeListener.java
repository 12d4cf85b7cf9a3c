// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Hears the changes of a model, after the page's plug-ins have heard them.
 */
public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);
}
