// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

/** Rows were added to an entry. */
public class AfterAddRowEventArgs {

    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int insertRow;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities, int insertRow) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.insertRow = insertRow;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    /** Index of the (first) added row. */
    public int getInsertRow() {
        return insertRow;
    }
}
