// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The rows grid of a report page.
 */
public class ReportList extends Control {

    private final ReportListModel reportModel = new ReportListModel();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public ReportListModel getRows() {
        return reportModel;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void fireHyperLinkClick(HyperLinkClickEvent event) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(event);
        }
    }
}
