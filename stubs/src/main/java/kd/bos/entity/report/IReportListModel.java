// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows a report list shows. */
public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);

    int getRowCount();
}
