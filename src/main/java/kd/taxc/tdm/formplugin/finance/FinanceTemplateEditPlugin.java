/*
 * Drives the edit form of a finance template whose entry grid lists report items. The chosen
 * template type decides which amount columns are shown and what headers they carry. Both
 * afterBindData and a type change call setFieldProperty, which first hides every amount column and
 * then shows the ones the type defines. A type change also clears the entry rows, and each row
 * added later gets its item type from a static map keyed by the template type id. The item lookup
 * allows multi-select, copies are marked as not system-preset, and view mode disables saving and
 * row editing.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.taxc.tdm.formplugin.constant.FinanceReportMappingEnum;
import kd.taxc.tdm.formplugin.utils.FinanceTemplateUtils;

public class FinanceTemplateEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final List<String> AMOUNT_LIST = Arrays.asList("amount1", "amount2", "amount3", "amount4", "amount5");

    /**
     * Maps a template type id to an item entity; each type and its "hb"-prefixed counterpart share
     * one item entity. An id missing here puts null into itemtype in afterAddRow.
     */
    private static final Map<String, String> typeToItemEntity = new HashMap<>();

    static {
        typeToItemEntity.put("lrb", "tdm_item_lrb");
        typeToItemEntity.put("hblrb", "tdm_item_lrb");

        typeToItemEntity.put("zcfzb", "tdm_item_zcfzb");
        typeToItemEntity.put("hbzcfzb", "tdm_item_zcfzb");

        typeToItemEntity.put("xjllb", "tdm_item_xjllb");
        typeToItemEntity.put("hbxjllb", "tdm_item_xjllb");

        typeToItemEntity.put("syzqybdb", "tdm_item_qybdb");
        typeToItemEntity.put("hbsyzqybdb", "tdm_item_qybdb");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.updateHeightLimit();
    }

    @Override
    public void afterLoadData(EventObject e) {
        this.updateHeightLimit();
    }

    /**
     * Called for both new and loaded data so the entry grid is not height-limited.
     */
    private void updateHeightLimit() {
        HashMap map = new HashMap();
        map.put("heightLimit", false);
        this.getView().updateControlMetadata("entryentity", map);
    }

    /**
     * 复制后将系统预置标识置为否
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.getModel().setValue("issystem", "0");
    }

    /**
     * 数据绑定后触发该方法
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Starts with every amount column hidden: the five generic ones, plus the named fields of
        // the hbsyzqybdb type, which are shown directly rather than through the generic columns.
        this.setVisible(AMOUNT_LIST, Boolean.FALSE);
        this.setVisible(FinanceReportMappingEnum.getAmountFieldByType("hbsyzqybdb"), Boolean.FALSE);
        DynamicObject type = (DynamicObject)this.getModel().getValue("templatetype");
        if (type != null) {
            this.setFieldProperty(type.getString("id"));
        }
        BillView billView = (BillView)e.getSource();
        // In VIEW status the save button and the row toolbar keys are disabled as well.
        OperationStatus status = billView.getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setEnable(false, new String[]{"bar_save", "moveup", "movedown", "newentry", "deleteentry"});
        }

    }

    @Override
    public void initialize() {
        BasedataEdit itemBase = this.getControl("item");
        itemBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (beforeF7SelectEvent.getProperty().getName().equals("item")) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Lets the user pick several items at once from the item lookup.
            formShowParameter.setMultiSelect(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        if ("templatetype".equals(key)) {
            DynamicObject type = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (type != null) {
                // Existing rows belong to the previous type, so they are deleted before the
                // columns are rebuilt. Clearing the type to null leaves the rows and columns as
                // they were.
                this.getModel().deleteEntryData("entryentity");
                String id = type.getString("id");
                this.setFieldProperty(id);
            }
        }
    }

    private void setFieldProperty(String key) {
        EntryGrid entry = this.getControl("entryentity");
        List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(key);
        // 字段名称
        Map<String, LocaleString> nameMap = FinanceTemplateUtils.queryEntityFieldName(key);
        // 隐藏金额列
        this.setVisible(FinanceReportMappingEnum.getAmountFieldByType("hbsyzqybdb"), Boolean.FALSE);
        this.setVisible(Arrays.asList("amount1", "amount2", "amount3", "amount4", "amount5"), Boolean.FALSE);
        // Position i in the type's field list maps to generic column amount(i+1). For types other
        // than syzqybdb and hbsyzqybdb, the column takes the field's name as its header. For
        // example, if the list is [a, b] and only b has a name, amount2 is shown headed with b's
        // name and amount1 stays hidden. For those two types, the field itself is shown under its
        // own key.
        for (int i = 0; i < amountFields.size(); i++) {
            String field = amountFields.get(i);
            if (nameMap.containsKey(field)) {
                if (!"syzqybdb".equals(key) && !"hbsyzqybdb".equals(key)) {
                    entry.setColumnProperty("amount" + (i + 1), "header", nameMap.get(field));
                    this.getView().setVisible(true, new String[]{"amount" + (i + 1)});
                } else {
                    this.getView().setVisible(true, new String[]{field});
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        DynamicObject type = (DynamicObject) this.getModel().getValue("templatetype");
        if (e.getEntryProp().getName().equals("entryentity") && type != null) {
            String id = type.getString("id");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowData : rowDataEntities) {
                int rowIndex = rowData.getRowIndex();
                // Every new row gets an itemtype, so its item lookup follows the template type's
                // item entity.
                this.getModel().setValue("itemtype", typeToItemEntity.get(id), rowIndex);
            }
        }
    }

    private void setVisible(List<String> fileds, Boolean status) {
        // A null or empty list changes nothing.
        if (fileds != null && fileds.size() > 0) {
            for (String field : fileds) {
                this.getView().setVisible(status, new String[]{field});
            }
        }

    }
}
