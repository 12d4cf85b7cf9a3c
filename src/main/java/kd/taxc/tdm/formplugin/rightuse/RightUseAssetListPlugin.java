/*
 * Removes filter options from the right-of-use asset list when its filter panel is built: creation
 * time from the common filters, bill status, audit date and the creator, modifier and auditor
 * fields from the scheme filters, and bill number from the fast filters.
 */
package kd.taxc.tdm.formplugin.rightuse;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description 使用权资产列表插件
 */
public class RightUseAssetListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The three lists are changed in place, and removeIf drops every column whose field name
        // appears in the given list.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        // 普通过滤
        commonFilterColumns.removeIf(s -> Lists.newArrayList("createtime").contains(s.getFieldName()));
        // 方案过滤
        schemeFilterColumns.removeIf(s -> Lists.newArrayList("billstatus", "auditdate", "creator.number", "modifier.number", "auditor.number", "auditor.name").contains(s.getFieldName()));
        // 快速过滤
        fastFilterColumns.removeIf(s -> Lists.newArrayList("billno").contains(s.getFieldName()));
    }
}
