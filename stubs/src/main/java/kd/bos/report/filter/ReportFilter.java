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

    /** The keys of the filter fields shown, comma separated. */
    public String getShowFilterFields() {
        return String.join(",", ((ReportView) getView()).getFilterFields());
    }
}
