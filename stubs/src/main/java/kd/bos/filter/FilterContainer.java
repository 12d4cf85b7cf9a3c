// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;

/** The filter panel of a page: fires init when it builds its columns and search when clicked. */
public class FilterContainer extends Control {

    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        record("billformid", billFormId);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    /** Host side: the panel builds its columns. */
    public void fireFilterContainerInit(FilterContainerInitEvent event) {
        for (FilterContainerInitListener listener : new ArrayList<>(initListeners)) {
            listener.filterContainerInit(event);
        }
    }

    /** Host side: the user clicks search. */
    public void fireSearchClick(SearchClickEvent event) {
        for (SearchClickListener listener : new ArrayList<>(searchClickListeners)) {
            listener.search(event);
        }
    }
}
