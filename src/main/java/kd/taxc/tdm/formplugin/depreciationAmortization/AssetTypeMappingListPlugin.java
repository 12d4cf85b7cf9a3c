/*
 * Adjusts the filters on the asset type mapping list: the number column is dropped from the quick
 * filter bar, and the taxation system name filter offers only enabled entries.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @desc: [资产类别映射 - 列表界面插件]
 */
public class AssetTypeMappingListPlugin extends AbstractListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        fastFilterColumns.removeIf(s -> "number".equals(s.getFieldName()));
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent evt) {
        super.filterColumnSetFilter(evt);
        String fieldName = evt.getFieldName();
        if("taxationsys.name".equals(fieldName)) {

            // Applied only for the taxationsys.name column; other filter columns keep their
            // default choices.
            evt.addCustomQFilter(new QFilter("enable", "=", "1"));
        }

    }
}
