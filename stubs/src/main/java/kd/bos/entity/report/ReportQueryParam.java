// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** What a report query runs with: the filter panel's values and custom parameters. */
public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter == null ? new FilterInfo() : filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam == null ? new HashMap<>() : customParam;
    }
}
