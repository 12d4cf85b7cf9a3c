// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;

/**
 * Base of the form plug-ins of a report page.
 */
public class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public ReportView getView() {
        return (ReportView) super.getView();
    }

    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent event) {
    }

    public void afterSetModelValue(DynamicObject filterScheme) {
    }
}
