// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

/** The data entity a field edit reads its value from. */
public class BindingContext {

    private final DynamicObject dataEntity;

    public BindingContext(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
