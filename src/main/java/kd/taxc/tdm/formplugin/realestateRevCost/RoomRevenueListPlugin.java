/*
 * Adjusts the room revenue/cost list. It hides the bill-number, status and audit fields from the
 * filter panels and the bill number and status from the grid. On export it fills the project,
 * stage and building code fields from each row's room, so exported rows carry the same code fields
 * the import plugin reads.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Classname RoomRevenueListPlugin
 * @Description 房间收入成本-列表
 */
public class RoomRevenueListPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // These fields are removed from the scheme, common and fast filter panels alike.
        List<String> hideList = Arrays.asList("billno", "createtime", "billstatus", "creator.number", "creator.name", "modifier.number",
                "modifier.name", "modifytime", "auditor.number", "auditor.name", "auditdate");
        args.getSchemeFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
        args.getCommonFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
        args.getFastFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The grid hides fewer fields than the filter panels: only the bill number and status.
        List<String> hideList = Arrays.asList("billno", "billstatus");
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.removeIf(column -> hideList.contains(column.getListFieldKey()));
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] rows = e.getQueryValues();
        if (ObjectUtils.isNotEmpty(rows)) {
            Stream.of(rows).forEach(row -> {
                // Each code is read through the room's own reference. A missing room or reference
                // leaves the field null rather than failing the export.
                DynamicObject room = row.getDynamicObject("room");
                row.set("taxprojectnumber", Optional.ofNullable(room).map(r -> r.getDynamicObject("taxproject")).map(taxproject -> taxproject.getString("number")).orElse(null));
                row.set("stagenumber", Optional.ofNullable(room).map(r -> r.getDynamicObject("stage")).map(stage -> stage.getString("number")).orElse(null));
                row.set("buildingnumber", Optional.ofNullable(room).map(r -> r.getDynamicObject("building")).map(building -> building.getString("number")).orElse(null));
            });
        }

    }
}
