/*
 * Keeps the cost item tree and its list rows limited to a single organization: the org chosen in
 * the org filter, or else the request's org. When the filter container starts, it sets the default
 * org and filters the tree to it. Searches and node refreshes apply the filter again. Before new,
 * delete and status-change operations it checks or narrows the selection. The copy-to action opens
 * a modal org selector, and closedCallBack reports its result. Bills open modally and receive the
 * org through a custom parameter that CostItemEditPlugin reads.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tdm.business.realestateRevCost.CostItemBusiness;
import kd.taxc.tdm.common.helper.OrgCheckServiceHelper;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

public class CostItemListPlugin extends StandardTreeListPlugin implements TreeNodeClickListener {

    private static final String TOOLBARAP = "toolbarap";

    public static String TREE = "treeview";

    public static String ENTITY_NAME = "tdm_costitem";

    /**
     * Operation key of the copy-to action, also used as the close-callback action id so
     * closedCallBack can recognise the selector's reply.
     */
    public static String BTN_COPYTO = "copyto";

    public void initialize() {
        // Presets cost item data through CostItemBusiness every time the plugin is initialized,
        // before any list event runs.
        presetCostItemData();
    }

    private void presetCostItemData(){
        CostItemBusiness.presetCostItemData();
    }

    @Override
    public void registerListener(EventObject e) {
        // The active-view listener is added only when the billlistap control exists on the view.
        BillList billList = this.getView().getControl("billlistap");
        if (billList != null) {
            billList.addActiveViewListener(this);
        }
        addItemClickListeners(new String[] {"toolbarap"});
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for(FilterColumn column : commonFilterColumns) {
            // Each column whose field starts with "org." gets the default org, and the tree is
            // filtered again for each one, so two such columns would refresh the tree twice.
            if (column.getFieldName().startsWith("org.")) {//根据组织过滤
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                String defaultOrgId = getDefaultOrgId();
                typeColumn.setDefaultValue(defaultOrgId);
                filterTreeNode(defaultOrgId);
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Passing null makes filterTreeNode fall back to getOrgId, which by now reads the org
        // picked in the filter.
        filterTreeNode(null);
    }

    private String getDefaultOrgId() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
        // Falls back to "0" when no default org is found, so callers always get a string that
        // Long.valueOf can parse.
        Long orgId = OrgCheckServiceHelper.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(),col);
        return orgId!=null?String.valueOf(orgId):"0";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof New) {
            //校验已选择非根节点的成本项目节点
            List<Map<String, Object>> selectedNodes = this.getTreeListView().getTreeView().getTreeState().getSelectedNodes();
            if(selectedNodes == null || selectedNodes.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("请选择成本项目节点。", "CostItemListPlugin_0", "taxc-tdm-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
            HashMap<String, Object> node = (HashMap<String, Object>)selectedNodes.get(0);
            if (StringUtils.isEmpty((String)node.get("parentid"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择成本项目节点。", "CostItemListPlugin_0", "taxc-tdm-formplugin", new Object[]{}));
                args.setCancel(true);
            }
        } else if (source instanceof Delete || source instanceof StatusConvert) {
            // Delete and status change are limited to rows of the org returned by getOrgId; rows
            // of other orgs are dropped from the selection and the rest go ahead.
            ListSelectedRowCollection selectedData = args.getListSelectedData();
            Object[] primaryKeyValues = selectedData.getPrimaryKeyValues();
            List<Long> longList = new ArrayList<>();
            if(primaryKeyValues!=null&&primaryKeyValues.length>0){
                for(Object item:primaryKeyValues){
                    longList.add((Long)item);
                }
            }
            // With no primary keys there is nothing to narrow, and the operation runs on the
            // selection unchanged.
            if(longList.isEmpty()){
                return;
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", Long.valueOf(getOrgId())));
            filters.add(new QFilter("id", "in", longList));
            DynamicObject[] costItems = CostItemBusiness.queryCostItemsByFilter(filters, "id");
            if (costItems == null || costItems.length == 0) {
                // None of the selected rows belong to the current org, so an empty selection is
                // put in place and no row is affected.
                args.setListSelectedData(new ListSelectedRowCollection());
            } else {
                Set<Long> currentOrgDataIds = new HashSet<>(costItems.length);
                for (DynamicObject costItem : costItems) {
                    currentOrgDataIds.add(costItem.getLong("id"));
                }
                // Example: selecting ids 1, 2 and 3 when only 2 is in the current org leaves just
                // row 2 for the operation.
                List<ListSelectedRow> deleteList = selectedData.stream().filter(listSelectedRow -> currentOrgDataIds.contains(listSelectedRow.getPrimaryKeyValue())).collect(Collectors.toList());
                ListSelectedRowCollection newSelectedRowCellection = new ListSelectedRowCollection();
                newSelectedRowCellection.addAll(deleteList);
                args.setListSelectedData(newSelectedRowCellection);
            }
        } else if (source instanceof Donothing) {
            String operateKey = ((Donothing) source).getOperateKey();
            if (BTN_COPYTO.equals(operateKey)) {
                //选择组织并分配
                CloseCallBack closeCallBack = new CloseCallBack(this, BTN_COPYTO);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("tdm_costitem_selectorg");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCustomParam("srcOrgId", getOrgId());
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (BTN_COPYTO.equals(event.getActionId())) {
            // Shows success only when the selector returned both didCopyTo and a true isSuccess; a
            // failed copy or a close with no data shows nothing.
            if (event.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                if (returnData.containsKey("didCopyTo") && returnData.containsKey("isSuccess")
                        && (Boolean) returnData.get("isSuccess")) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("分配成功。", "CostItemListPlugin_1", "taxc-tdm-formplugin", new Object[]{}));
                }
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        return;
    }


    /**
     * 获取组织ID，优先获取组织下拉框的筛选值，若组织下拉框的值为空则获取当前组织ID
     * */
    public String getOrgId() {
        // Example: an org filter whose org.id values are ["123"] gives "123"; with no org filter
        // the request's org id is used; only the first filter value counts.
        String currentOrgId = String.valueOf(RequestContext.get().getOrgId());
        if(this.getControlFilters() != null && this.getControlFilters().getFilters().get("org.id") != null){
            currentOrgId = (String) this.getControlFilters().getFilters().get("org.id").getValue().get(0);
        }
        return currentOrgId;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        BillShowParameter billShowParameter = e.getParameter();
        // Opens the bill as a modal, and the org id passed along is the value CostItemEditPlugin
        // writes into a new item's org field.
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        billShowParameter.setOpenStyle(style);
        if(StringUtils.isNotEmpty(getOrgId())){
            e.getParameter().getShowParameter().getCustomParams().put("tdm_costitem_orgid", getOrgId());
        }
    }
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeListModel treeModel = (TreeListModel)this.getTreeModel();
        String currentOrgId = getOrgId();
        Object custome_filter = getView().getFormShowParameter().getCustomParam("custom_filter");
        // A form opened with custom_filter "1" keeps the tree filter its caller set; any other
        // form has it reset to the current org. Nodes are ordered by number ascending in either
        // case.
        if (!"1".equals(custome_filter)) {
            //对树结点进行打开前进行树结节点上过滤
            treeModel.getTreeFilter().clear();
            treeModel.getTreeFilter().add(new QFilter("org.id", "in", Long.valueOf(currentOrgId)));
        }
        treeModel.getQueryParas().put("order", "number asc");
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
    }

    public void setFilter(SetFilterEvent e) {
        if(!isF7Page()){
            e.getQFilters();
            String orgId = getOrgId();
            // List rows are limited to the current org unless the page is an F7 selector; getOrgId
            // has to return a numeric string here, because Long.valueOf parses it.
            e.getQFilters().add(new QFilter("org", "=", Long.valueOf(orgId)));
        }
    }

    private boolean isF7Page() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        //F7选择页面不按组织过滤
        String formId = listShowParameter.getFormId();
        // Any form id that contains "f7" counts as a selector page.
        return formId.contains("f7");
    }

    public void filterTreeNode(String orgId){
        String currentOrgId = getOrgId();
        // An org id passed in takes priority over the one getOrgId gives.
        if(StringUtils.isNotEmpty(orgId)) {
            currentOrgId = orgId;
        }
        if(StringUtils.isNotEmpty(currentOrgId)){
            // Clears the earlier tree filters before adding the org filter, then focuses the root
            // and refreshes so the tree shows only that org's nodes.
            getTreeModel().getTreeFilter().clear();
            getTreeModel().getTreeFilter().add(new QFilter("org.id", "in", Long.valueOf(currentOrgId)));
            getTreeListView().focusRootNode();
            getTreeListView().refresh();
        }
    }

}
