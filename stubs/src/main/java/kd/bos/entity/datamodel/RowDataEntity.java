// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** An entry row together with its index. */
public class RowDataEntity {

    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
