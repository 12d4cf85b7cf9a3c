/*
 * Edits a cost report template whose entry grid holds cost items with level, parent, leaf flag and
 * a tab-indented name. The select toolbar item opens the tdm_costitem_select picker, passing the
 * current items and the org. closedCallBack then rebuilds the grid from the ids the picker
 * returns. entryGridBindData recomputes indented names whenever rows are bound. The tax project F7
 * is limited to the create org, and Save is refused while the grid is empty.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.business.realestateRevCost.CostItemBusiness;

public class CostReportTemplatePlugin extends AbstractFormPlugin implements EntryGridBindDataListener ,BeforeF7SelectListener {
    public static String ITEM_SELECTCOSTITEM = "selectcostitem";
    public static String ITEM_SAVE = "bar_save";
    public static String ENTRYGRID_NAME = "entryentity";
    public static String FIELD_COSTITEM = "costitem";
    public static String FIELD_COSTITEMNUMBER = "costitemnumber";
    public static String FIELD_COSTITEMNAME = "costitemname";
    public static String F7_CREATEORG = "createorg";
    public static String F7_TAXPROJECT = "taxproject";
    public static String FIELD_PARENT = "parent";
    public static String FIELD_LEVEL = "level";
    public static String FIELD_ISLEAF = "isleaf";
    public static String PARENTID = "parentid";
    public static String COSTITEMID = "costitemid";
    public static String TXT_COSTITEMNAME = "txt_costitemname";
    @Override
    public void registerListener(EventObject e) {
        // Both toolbars route their items to itemClick.
        this.addItemClickListeners("advcontoolbarap");
        this.addItemClickListeners("tbmain");
        BasedataEdit taxProjectF7 = this.getView().getControl(F7_TAXPROJECT);
        taxProjectF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getView().getControl(ENTRYGRID_NAME);
        // Registers entryGridBindData so indented names are rebuilt each time rows are bound.
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        //新增成本项目
        if (ITEM_SELECTCOSTITEM.equals(key)) {
            DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
            List<Map<String,String>> listNode = new ArrayList<>();
            if (entryList!=null){
                for(DynamicObject obj :entryList){
                    Map<String,String> map = new HashMap<>();
                    Object costItemObject=obj.get(FIELD_COSTITEM);
                    // Rows without a cost item are not sent, so the picker does not pre-check
                    // anything for them.
                    if (costItemObject==null){
                        continue;
                    }
                    DynamicObject costItem = (DynamicObject) costItemObject;
                    //成本项目id
                    map.put(COSTITEMID,costItem.getString("id"));
                    //成本项目编号
                    map.put(FIELD_COSTITEMNUMBER,costItem.getString("number"));
                    //成本项目名称
                    map.put(FIELD_COSTITEMNAME,costItem.getString("name"));
                    Object parentObject=obj.get(FIELD_PARENT);
                    DynamicObject parentCostItem = (DynamicObject) parentObject;
                    //父级id
                    String parentid=obj.getString("id");
                    map.put(PARENTID,parentid);
                    listNode.add(map);
                }
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_SELECTCOSTITEM);
            FormShowParameter showParameter = new FormShowParameter();
            //成本项目分录中已填写的成本项目

            showParameter.setCustomParam("listNode", listNode);
            showParameter.setCustomParam("org",this.getModel().getDataEntity().getDynamicObject("org"));
            showParameter.setFormId("tdm_costitem_select");
            // The close callback's action id selectcostitem is what closedCallBack matches to
            // handle the picker's result.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        IDataModel model = this.getModel();
        //树列表选中成本项目
        if (ITEM_SELECTCOSTITEM.equals(event.getActionId())) {
            ArrayList<String> returnData = (ArrayList<String>) event.getReturnData();
            // A null result, such as the picker being closed without submitting, leaves the grid
            // untouched.
            if(returnData==null){
                return;
            }
            // An empty list or a single id, which is only the root, clears every entry row.
            if(returnData.isEmpty()||returnData.size()==1){
                this.getModel().deleteEntryData(ENTRYGRID_NAME);
                return;
            }
            //成本项目集合
            List<Long> ids = new ArrayList<>();
            for(String id:returnData){
                // "-1" is the picker's tree root, not a cost item.
                if("-1".equals(id)){
                    continue;
                }
                ids.add(Long.valueOf(id));
            }

            //成本项目数据
            Map<Long,DynamicObject> costitemMap = new HashMap<>(ids.size());
            // Items are indexed by id so rows can be filled in the returned order rather than the
            // query's order.
            DynamicObject[] costitems = CostItemBusiness.queryCostItemDataCollection(ids);
            for (DynamicObject costitem:costitems){
                costitemMap.put(costitem.getLong("id"),costitem);
            }
            //关闭外层的动态更新
            model.beginInit();
            model.deleteEntryData(ENTRYGRID_NAME);
            // One row per queried item is created, and the loop below fills rows 0, 1, 2…
            // following the ids order.
            model.batchCreateNewEntryRow(ENTRYGRID_NAME,costitems.length);
            int index = 0;
            //保存rowIndex
            Map<Long,Integer> costitem_rowindex = new HashMap<>(ids.size());

            //成本项目id
            for (Long id:ids){
                // Records each item's row so that later child rows can mark it as non-leaf.
                costitem_rowindex.put(id,index);
                model.setValue(FIELD_COSTITEM,costitemMap.get(id),index);
                //成本项目层级
                model.setValue(FIELD_LEVEL,costitemMap.get(id).get(FIELD_LEVEL),index);
                //成本项目名称，按层级加制表符缩进
                model.setValue(TXT_COSTITEMNAME, getTabCostItemName(costitemMap.get(id)),index);
                // Every row starts as a leaf; the flag is cleared when a child row follows.
                model.setValue(FIELD_ISLEAF,true,index);
                if (costitemMap.get(id)!=null&&costitemMap.get(id).get("parent")!=null){
                    //父级id
                    DynamicObject parentCostItem = (DynamicObject) costitemMap.get(id).get(FIELD_PARENT);
                    model.setValue(FIELD_PARENT,parentCostItem,index);

                    //父级行已生成时，父级不是叶子
                    if(costitem_rowindex.containsKey(parentCostItem.getLong("id"))){
                        model.setValue(FIELD_ISLEAF, false, costitem_rowindex.get(parentCostItem.getLong("id")));
                    }
                }
                index++;
            }
            model.endInit();
            this.getView().updateView(ENTRYGRID_NAME);
        }

    }

    public String getTabCostItemName(DynamicObject costitem) {
        if (costitem==null){
            return null;
        }
        //拼接名字
        int level = costitem.getInt("level")-1;
        String name = costitem.getString("name");
        if(level>0){
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i<level;i++){
                sb.append("\t");
            }
            sb.append(name);
            return sb.toString();
        }else {
            return name;
        }
    }
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        for (RowDataEntity rowData : rows) {
            // Indented names are not kept between loads, so they are recomputed from each row's
            // cost item on every bind.
            rowData.getDataEntity().set(TXT_COSTITEMNAME, getTabCostItemName(rowData.getDataEntity().getDynamicObject(FIELD_COSTITEM)));
        }
        // Asks the grid to reload the rows so the recomputed names are shown.
        e.setReloadRows(true);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        if (F7_TAXPROJECT.equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(F7_CREATEORG);
            // When no create org is chosen, no filter is added and the F7 list is not narrowed.
            if(org!=null){
                QFilter orgFilter = new QFilter("taxorg.id", "=",org.getLong("id"));
                // Only tax projects of the create org with status "C" are offered.
                QFilter statusFilter = new QFilter("status","=","C");
                showParameter.getListFilterParameter().setFilter(orgFilter.and(statusFilter));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYGRID_NAME);
            // A Save with no cost item rows is cancelled and a tip is shown instead.
            if (entryEntity==null||entryEntity.isEmpty()){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本项目。","CostReportTemplatePlugin_0","taxc-tdm-formplugin",new Object[0]));
            }
        }
    }
}
