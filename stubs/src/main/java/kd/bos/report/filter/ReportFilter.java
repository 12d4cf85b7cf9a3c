// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;

/**
 * The filter panel of a report page.
 */
public class ReportFilter extends Control {

    /** Runs the report's query, as the search button does. */
    public void search() {
        ((ReportView) getView()).search();
    }

    /** The keys of the filter fields shown, as a JSON list. */
    public String getShowFilterFields() {
        return com.alibaba.fastjson.JSON.toJSONString(((ReportView) getView()).getFilterFields());
    }
}
