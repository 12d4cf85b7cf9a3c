// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The value of a multi-basedata field: rows holding "fbasedataid".
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        super(itemType, parent);
    }
}
