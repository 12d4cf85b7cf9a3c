// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows of the last query of a report list. */
public class ReportListModel implements IReportListModel {

    private List<DynamicObject> rows = new ArrayList<>();

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rows.get(rowIndex);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }
}
