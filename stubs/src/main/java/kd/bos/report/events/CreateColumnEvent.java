// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.report.events;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/** A report built its columns for a query; columns removed from the list are not shown. */
public class CreateColumnEvent {

    private final ReportQueryParam queryParam;
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(ReportQueryParam queryParam, List<AbstractReportColumn> columns) {
        this.queryParam = queryParam;
        this.columns = columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
