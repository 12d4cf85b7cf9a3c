/*
 * A list plugin that uses the custom parameters of the opening form: when "orgid" is given, it
 * presets defaults in the common filter columns, and on each data load it adds fixed query filters
 * for the declaration limit and the tax office.
 */
package kd.taxc.tdm.formplugin.landAppreciation;

import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang.StringUtils;

/**
 *  @Description: 列表插件，按传入参数设置默认过滤条件
 */
public class WpxssyxxFormListPlugin extends AbstractListPlugin {

    /**
     * 设置过滤条件下的默认参数值
     *
     * @param args 参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        // Defaults are set only when the caller passed "orgid"; without it every column keeps its
        // own default.
        if(org != null){
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for(FilterColumn filterColumn :filterColumnList){
                // The org name column of the common filter gets the org value as text; the other
                // columns are matched by field name below.
                if(filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn){
                    filterColumn.setDefaultValue(org.toString());
                } else {
                    if (filterColumn.getFieldName().equals("startdate")) {
                        // The start date gets the two values skssqq and skssqz as its default
                        // range.
                        filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"), customParams.get("skssqz")});
                    }
                    if (filterColumn.getFieldName().equals("billstatus")) {
                        // Bill status defaults to "C".
                        filterColumn.setDefaultValues(new Object[]{"C"});

                    }
                }
            }
        }
    }

    /**
     * 按申报期限和主管税务机关过滤列表数据
     *
     * @param e 事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // setFilter adds to the query filters each time data is loaded; the limit value is
        // compared as given.
        Object taxlimit = this.getView().getFormShowParameter().getCustomParams().get("taxlimit");
        if(taxlimit != null){
            e.getQFilters().add(new QFilter("sblimit", "=", taxlimit));
        }
        String taxoffice = (String) this.getView().getFormShowParameter().getCustomParams().get("taxoffice");
        if (StringUtils.isNotEmpty(taxoffice)){
            // The tax office parameter must be a numeric string, because Long.parseLong throws on
            // any other text; an empty or missing value adds no filter.
            e.getQFilters().add(new QFilter("tdzzsxm.taxauthority", "=", Long.parseLong(taxoffice)));
        }
    }
}
