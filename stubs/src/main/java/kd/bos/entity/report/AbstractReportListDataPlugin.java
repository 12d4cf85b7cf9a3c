// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * The query plug-in of a report: gives the rows for the query parameter.
 */
public class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return null;
    }
}
