/*
 * Shows financial report items in an entry grid, grouped by a tree of report types, and runs new,
 * edit, import, export, enable, disable and delete on them. Each tree node id is mapped through
 * ReportItemTreeEnum to an entity name, and buildList queries that entity to refill the grid. The
 * page cache holds the current node id and the last search filters as JSON. buildList writes the
 * node id, and every later action reads it back to pick the target entity. Refresh and close
 * callbacks pass null filters, so the cached search is reapplied, or the enabled-only default if
 * no search has run.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.constant.ReportItemTreeEnum;
import kd.taxc.tdm.formplugin.utils.ExportFinanceItemUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

/**
 * 财务报表项目列表界面插件
 */
public class FinanceItemListPlugin extends AbstractListPlugin implements TreeNodeClickListener, HyperLinkClickListener {

    /**
     * Written to only when an export fails.
     */
    private static final Log logger = LogFactory.getLog(FinanceItemListPlugin.class);

    private static final String TOOLBARAP = "toolbarap";

    private static final String FILTERCONTAINERAP = "filtercontainerap";

    /**
     * Action id given to the edit form's close callback; closedCallBack compares against it to
     * decide whether to reload the grid.
     */
    private static final String EDIT = "edit";

    /**
     * The TBL_ keys are matched against getOperateKey in afterDoOperation. TBL_DEL, TBL_ENABLE and
     * TBL_DISABLE are also passed unchanged to executeOperate as operation keys. The CACHE_ keys
     * name page-cache entries shared across requests.
     */
    private static final String TBL_NEW = "tblnew",
            TBL_DEL = "delete",
            // 启用
            TBL_ENABLE = "enable",
            // 禁用
            TBL_DISABLE = "disable",
            // 刷新
            TBL_REFRESH = "tblrefresh",
            // 树控件
    TREE_VIEWAP = "treeviewap",
            // 单据分录标识
    ENTRY_ENTITY = "entryentity",
            // 导入按钮
    IMPORTDATA = "importdata",
            // 导出按钮
    EXPORTDATA = "exportdata",
            // 缓存筛选条件
    CACHE_FILTERS = "cache_filters",
            // 缓存当前节点ID
    CACHE_CURRENT_NODE = "cache_current_node";

    /**
     * 注册事件
     *
     * @param e {@link EventObject}
     */
    @Override
    public void registerListener(EventObject e) {
        // Tree clicks drive which entity is listed, toolbar clicks drive the operations, and
        // hyperlink clicks on the grid open the editor.
        TreeView tree = this.getControl(TREE_VIEWAP);
        tree.addTreeNodeClickListener(this);
        // 注册列表单据按钮事件
        this.addItemClickListeners(TOOLBARAP);
        // 注册分录超链接点击事件
        EntryGrid entry = this.getControl(ENTRY_ENTITY);
        entry.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the number column opens the editor. The row's id is read from the grid model and
        // passed as the primary key in EDIT status.
        if ("number".equals(hyperLinkClickEvent.getFieldName())) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            String id = (String) this.getModel().getValue("id", rowIndex);
            showEditForm(id, OperationStatus.EDIT);
        }
    }

    /**
     * 初始化事件
     *
     */
    @Override
    public void initialize() {
        FilterContainer filterContainer = this.getView().getControl(FILTERCONTAINERAP);
        // The filter panel always takes its fields from tdm_item_lrb, whichever tree node is
        // currently listed.
        filterContainer.setBillFormId("tdm_item_lrb");
        filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
        filterContainer.addFilterContainerInitListener(event -> filterContainerInit(event));
    }

    private void filterContainerInit(final FilterContainerInitEvent filterContainerInitEvent) {
        // Clearing the scheme filter columns leaves only the fast and common filter sections with
        // fields.
        filterContainerInitEvent.getSchemeFilterColumns().clear();
    }

    /**
     * Merges the fast, common and scheme filters into one list, in that order. The list does not
     * add the enabled-only default, so a search can list disabled items. The result is cached as
     * JSON so that refresh and close callbacks, which pass null, reapply the same search.
     */
    private void filterSearchClickEvent(final SearchClickEvent searchClickEvent) {
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
        // Searching stays inside the tree node listed last, as recorded by buildList.
        String nodeId = this.getPageCache().get(CACHE_CURRENT_NODE);
        List<QFilter> filters = new ArrayList<>();
        filters.addAll(fastQFilterList);
        filters.addAll(commonQFilterList);
        filters.addAll(schemaQFilterList);
        this.getPageCache().put(CACHE_FILTERS, SerializationUtils.toJsonString(filters));
        buildList(nodeId, filters);
    }

    /**
     * 默认查询条件：仅启用的项目
     *
     * @return 过滤条件集合
     */
    private List<QFilter> getQueryFilters() {
        // Default filter used on first load, on tree clicks, and whenever no search has been
        // cached yet.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }

    /**
     * 操作执行后的处理
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Read once here, because refresh, import and export all act on the node currently listed.
        String nodeId = this.getPageCache().get(CACHE_CURRENT_NODE);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if (TBL_NEW.equals(itemKey)) {
            // No primary key is given, so the editor opens empty in ADDNEW status.
            this.showEditForm(null, OperationStatus.ADDNEW);
        } else if (TBL_REFRESH.equals(itemKey)) {
            // A null filter list makes buildList reuse the cached search, or the default if none
            // exists.
            buildList(nodeId, null);
        } else if (TBL_DEL.equals(itemKey) || TBL_ENABLE.equals(itemKey) || TBL_DISABLE.equals(itemKey)) {
            EntryGrid entry = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entry.getSelectRows();
            // The same empty-selection check covers delete, enable and disable.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FinanceItemListPlugin_0", "taxc-tdm-formplugin", new Object[]{}));
                return;
            }
            // 单独处理下删除
            if (TBL_DEL.equals(itemKey)) {
                // Delete is only confirmed here. The row count fills %d, so 3 selected rows give a
                // message starting "删除选中的3条记录". The actual delete runs in confirmCallBack after
                // the user answers Yes, while enable and disable run immediately below.
                String msg = String.format(ResManager.loadKDString("删除选中的%d条记录后将无法恢复，\r\n确定要删除该记录吗？", "FinanceItemListPlugin_1", "taxc-tdm-formplugin", new Object[]{}), selectRows.length);
                showConfirmTips(TBL_DEL, msg);
                return;
            }
            doOprationService(itemKey, selectRows);
        } else if (IMPORTDATA.equals(itemKey)) {
            // Both the import target entity and its display name come from the node currently
            // listed.
            String entityId = ReportItemTreeEnum.getEntityNameById(nodeId);
            String entityName = ReportItemTreeEnum.getTextById(nodeId);
            this.importData(entityId, entityName);
        } else if (EXPORTDATA.equals(itemKey)) {
            EntryGrid entry = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。", "FinanceItemListPlugin_2", "taxc-tdm-formplugin", new Object[]{}));
                return;
            }
            DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Keyed by item number, so if two selected rows share a number, the later row
            // overwrites the earlier one. The formula and fetch-method slots are always sent as
            // empty strings.
            Map<String, List<String>> selectedItems = new HashMap<>(selectRows.length);
            List<String> values;
            for (int row : selectRows) {
                // 0、名称 1、公式 2、取数方式  3、父级编号 4、父级名称
                values = new ArrayList<>(5);
                values.add(entryEntityCollection.get(row).getString("name"));
                values.add("");
                values.add("");
                values.add(entryEntityCollection.get(row).getString("pnumber"));
                values.add(entryEntityCollection.get(row).getString("pname"));
                selectedItems.put(entryEntityCollection.get(row).getString("number"), values);
            }
            try{
                // 调用导出文件工具方法
                String url = ExportFinanceItemUtils.downloadExcelFile(nodeId, selectedItems);
                // 为导出的临时文件登记下载权限
                String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
                String entityNum = this.getView().getEntityId();
                // The generated file URL is registered against this app, this list's entity and a
                // fixed permission id before the browser is sent to it.
                PermissionUtils.putTempFilePermissionCache(url, serviceAppId, entityNum, "4730fc9f000004ae");
                this.getView().openUrl(url);
            }catch (Exception e){
                // A failed export is logged and the user is told that it failed.
                logger.error("导出项目失败：", e);
                this.getView().showErrorNotification(ResManager.loadKDString("导出项目失败。", "FinanceItemListPlugin_6", "taxc-tdm-formplugin", new Object[]{}));
            }
        }
    }

    /**
     * 显示确认提示
     *
     * @param key
     * @param message
     */
    private void showConfirmTips(String key, String message) {
        // The key becomes the callback id that confirmCallBack matches case-insensitively.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Button captions are keyed by MessageBoxResult values, and the Yes button is labelled as
        // confirm.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "FinanceItemListPlugin_3", "taxc-tdm-formplugin", new Object[]{}));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FinanceItemListPlugin_4", "taxc-tdm-formplugin", new Object[]{}));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(message, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        // Only a delete confirmation answered with Yes acts. Any other answer or callback id is
        // ignored.
        if (StringUtils.equalsIgnoreCase(fieldKey, TBL_DEL) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            EntryGrid entry = this.getControl(ENTRY_ENTITY);
            // The selection is read again when the dialog closes, not carried over from
            // afterDoOperation.
            doOprationService(TBL_DEL, entry.getSelectRows());
        }
    }

    /**
     * 对项目进行启用、禁用或删除
     *
     * @param itemKey    操作标识
     * @param selectRows 选中行
     */
    private void doOprationService(String itemKey, int[] selectRows) {
        // The target entity comes from the cached node, so the ids must belong to the node
        // currently listed.
        String nodeId = this.getPageCache().get(CACHE_CURRENT_NODE);
        DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Long> idList = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            String id = entryEntityCollection.get(row).getString("id");
            // Ids are read as strings and parsed to Long. A non-numeric id would throw
            // NumberFormatException here.
            idList.add(Long.valueOf(id));
        }
        String entityName = ReportItemTreeEnum.getEntityNameById(nodeId);
        OperationResult result = OperationServiceHelper.executeOperate(itemKey, entityName, idList.toArray(), OperateOption.create());
        // On failure the platform's result dialog is shown and the grid is left as it is. On
        // success the grid is rebuilt with the cached filters.
        if (!result.isSuccess()) {
            this.getView().showOperationResult(result);
            return;
        }
        buildList(nodeId, null);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "FinanceItemListPlugin_5", "taxc-tdm-formplugin", new Object[]{}));
    }

    /**
     * 导入数据
     *
     * @param entityId   单据编码
     * @param entityName 单据名称
     */
    private void importData(String entityId, String entityName) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the platform import start form modally for the current node's entity. ListName
        // carries the node's display text and plugins carries a single map with Enabled set to
        // true.
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> plugins = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();
        map.put("Enabled", true);
        plugins.add(map);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.setCustomParam("plugins", plugins);
        // The IMPORTDATA callback id makes closedCallBack reload the grid once the import dialog
        // closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(showParameter);
    }

    /**
     * 弹出编辑窗口
     *
     * @param id                编号
     * @param operationStatus   {@link OperationStatus}
     */
    private void showEditForm(String id, OperationStatus operationStatus) {
        String nodeId = this.getPageCache().get(CACHE_CURRENT_NODE);
        // The editor opens the entity of the node currently listed. A blank id leaves the primary
        // key unset, as for new items.
        String entityName = ReportItemTreeEnum.getEntityNameById(nodeId);
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(entityName);
        if (StringUtils.isNotBlank(id)) {
            billShowParameter.setPkId(id);
        }
        billShowParameter.setStatus(operationStatus);
        // 设置弹出页面打开方式
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 加入关闭回调行为标识
        billShowParameter.setCloseCallBack(new CloseCallBack(this, EDIT));
        this.getView().showForm(billShowParameter);
    }

    /**
     * 处理窗口关闭后事件
     *
     * @param closedCallBackEvent {@link ClosedCallBackEvent}
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // For any of these action ids, the grid is reloaded for the cached node using the cached
        // filters.
        if (EDIT.equals(closedCallBackEvent.getActionId()) || IMPORTDATA.equals(closedCallBackEvent.getActionId())
                || EXPORTDATA.equals(closedCallBackEvent.getActionId())) {
            // 编辑、导入或导出后刷新界面数据
            String nodeId = this.getPageCache().get(CACHE_CURRENT_NODE);
            buildList(nodeId, null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache pageCache = this.getPageCache();
        TreeView tree = this.getControl(TREE_VIEWAP);
        // One tree node is built per enum constant, linked through getParentId. The tree is then
        // built with the page cache so TreeUtils.getTreeNode can find nodes later.
        List<TreeNode> nodeList = new ArrayList<>(ReportItemTreeEnum.values().length);
        for (ReportItemTreeEnum itemEnum : ReportItemTreeEnum.values()) {
            TreeNode itemRoot = new TreeNode();
            itemRoot.setId(itemEnum.getId());
            itemRoot.setParentid(itemEnum.getParentId());
            itemRoot.setText(itemEnum.getText());
            nodeList.add(itemRoot);
        }
        TreeUtils.build(tree, nodeList, pageCache, true);
        // Node "1" is focused and listed with the default filters, which also stores it as the
        // current node before any toolbar action can run.
        setDefaultNode(tree, "1");
        buildList("1", this.getQueryFilters());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // Clicking node "0" runs no query; focus moves to node "1" instead.
        if ("0".equals(nodeId)) {
            TreeView tree = this.getControl(TREE_VIEWAP);
            setDefaultNode(tree, "1");
            return;
        }
        // Tree clicks always use the enabled-only default, but they do not overwrite
        // CACHE_FILTERS. A later refresh or callback therefore still reapplies the last search.
        buildList(nodeId, this.getQueryFilters());
    }

    private void setDefaultNode(TreeView tree, String nodeId) {
        // The node is looked up from the tree data kept in the page cache, then focused, and a
        // click is raised on it using its parent id and id.
        TreeNode node = TreeUtils.getTreeNode(this.getPageCache(), tree, nodeId);
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
    }

    private void buildList(String nodeId, List<QFilter> filters) {
        // With null filters, the cached search is restored from JSON; if nothing is cached, the
        // enabled-only default is used.
        if (filters == null) {
            String filterCache = this.getPageCache().get(CACHE_FILTERS);
            if (StringUtils.isBlank(filterCache)) {
                filters = this.getQueryFilters();
            } else {
                filters = SerializationUtils.fromJsonStringToList(filterCache, QFilter.class);
            }
        }
        // The grid is cleared first, so a query with no results leaves it empty instead of keeping
        // the old rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // This is the only place the current node is recorded; edit, import, export and the
        // operations all read it from here.
        this.getPageCache().put(CACHE_CURRENT_NODE, nodeId);
        String entityName = ReportItemTreeEnum.getEntityNameById(nodeId);
        QFilter[] qFilters = filters == null ? null : filters.toArray(new QFilter[]{});
        // Parent number and name are read through the parent reference, and results are sorted by
        // number ascending.
        DynamicObjectCollection colls = QueryServiceHelper.query(entityName,
                "id,number,name,parent.number,parent.name,issystem,enable",
                qFilters, "number asc");
        if (!CollectionUtils.isEmpty(colls)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            // The field order must match the argument order of addRow below: id, number, name,
            // type, pnumber, pname, issystem, enable.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("number");
            vs.addField("name");
            vs.addField("type");
            vs.addField("pnumber");
            vs.addField("pname");
            vs.addField("issystem");
            vs.addField("enable");
            // Every row gets the same type value, which is the display text of the listed node.
            String type = ReportItemTreeEnum.getTextById(nodeId);
            for (DynamicObject obj : colls) {
                String id = obj.getString("id");
                String number = obj.getString("number");
                String name = obj.getString("name");
                String pnumber = obj.getString("parent.number");
                // Items with no parent get empty strings instead of null in the parent number and
                // name columns.
                if(pnumber == null) {
                	pnumber = "";
                }
                String pname = obj.getString("parent.name");
                if(pname == null) {
                	pname = "";
                }
                String issystem = obj.getString("issystem");
                String enable = obj.getString("enable");
                vs.addRow(id, number, name, type, pnumber, pname, issystem, enable);
            }
            model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
            model.endInit();
        }
        // The grid is refreshed even when the query returned nothing, so the cleared state is
        // shown.
        this.getView().updateView(ENTRY_ENTITY);
    }
}
