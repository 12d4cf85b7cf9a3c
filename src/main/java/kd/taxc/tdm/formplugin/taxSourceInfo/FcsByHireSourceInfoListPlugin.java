/*
 * Presets the org filter of the list from the "orgid" custom parameter given when the list is
 * opened; without that parameter the filter keeps its usual default.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 房产出租信息列表
 */
public class FcsByHireSourceInfoListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        // Opened from the house list with the orgs of the selected houses ("1,2"): the org filter
        // starts with those orgs.
        if (org != null) {
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumnList) {
                // Only a common filter column on org.name gets the default, and every such column
                // gets it.
                if (filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn) {
                    // The parameter is passed on as its text, so several ids stay one comma-joined
                    // default value.
                    filterColumn.setDefaultValue(org.toString());
                }
            }
        }
    }
}
