/*
 * Shows, for an element picked in a tree, which other enabled elements conflict with it under one
 * of three checks, each chosen by a tab: same-level uniqueness, downward reference and upward
 * move. The page cache holds the shared state: the selected element id and the selected tab key. A
 * tree click or a tab switch writes one of these and refreshes the matching bill list. That list's
 * setFilter then reads both cache entries and builds the filter from the loaded element's bottom
 * flag, json_tag formula and timedeviationtype. afterCreateNewData builds the tree from the "ids"
 * parameter and preselects the first loaded element on the uniqueness tab.
 */
package kd.taxc.tdm.formplugin.element;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tdm.common.helper.ElementSqlServiceHelper;
import kd.taxc.tdm.common.helper.FormulaModifyHelper;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.formplugin.element.enums.EleBizCheckListboxEnum;
import kd.taxc.tdm.formplugin.element.util.ElementUtil;

/**
 * 元素业务校验列表插件
 *
 */
public class EleBizCheckPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener,
        TabSelectListener,
        TreeNodeClickListener {

    private static final String KEY_TABAP = "tabap";
    private static final String KEY_BILLLIST = "billlistap";
    private static final String KEY_TREEVIEWAP = "treeviewap";
    /**
     * Page cache key for the selected element id as a string; constructorData and treeNodeClick
     * write it and setFilter reads it.
     */
    private static final String CACHE_ELE_ID = "cache_ele_id";
    /**
     * Page cache key for the selected tab key, which EleBizCheckListboxEnum.getEnumByCode maps to
     * a check type and bill list.
     */
    private static final String CACHE_TAB_ID = "cache_tab_id";

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {

    }

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Every tab's bill list gets setFilter, so whichever list refreshes is filtered from the
        // same cached element and tab.
        EleBizCheckListboxEnum[] values = EleBizCheckListboxEnum.values();

        for (EleBizCheckListboxEnum value : values) {
            BillList billList = (BillList) this.getView().getControl(value.getBillKey());
            billList.addSetFilterListener(this::setFilter);

        }

        // Tree clicks go to treeNodeClick, which changes the cached element.
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEWAP);
        treeView.addTreeNodeClickListener(this);


        // Tab switches go to tabSelected, which changes the cached tab.
        Tab tab = (Tab) this.getView().getControl(KEY_TABAP);
        tab.addTabSelectListener(this);
    }

    /**
     * Server end after data new event.
     * 构造数据完成
     *
     * @param e the e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        constructorData();
    }

    private void constructorData() {
        // 元素树
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEWAP);
        // Root id "0" is ignored by treeNodeClick, so clicking the root never replaces the cached
        // element.
        String rootId = "0";
        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "EleBizCheckPlugin_0", "taxc-tdm-formplugin", new Object[0]), false);
        rootNode.setIsOpened(true);

        // 元素传参进来是 id数组
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The "ids" parameter holds element ids; each loaded element becomes a child of the root,
        // keyed by its id.
        if (EmptyCheckUtils.isNotEmpty(customParams) && EmptyCheckUtils.isNotEmpty(customParams.get("ids"))) {
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("tdm_element_group", "" + "id,name", new QFilter[]{new QFilter("id", "in", customParams.get("ids"))});
            for (DynamicObject ele : dynamicObject) {
                TreeNode tn = new TreeNode("0", ele.getString("id"), ele.getString("name"));
                rootNode.addChild(tn);
            }
            // The first loaded element becomes the initial selection.
            getPageCache().put(CACHE_ELE_ID, dynamicObject[0].getString("id"));
        }
        // 默认使用UK校验 tab选中放入缓存
        getPageCache().put(CACHE_TAB_ID, EleBizCheckListboxEnum.CHECK_UNQ.getKey());

        treeView.addNode(rootNode);
        // Looks up the cached element's node, searching up to depth 100; when found it is focused,
        // clicked and stored as the tree state key, so the view opens on that element.
        TreeNode treeNode = rootNode.getTreeNode(getPageCache().get(CACHE_ELE_ID), 100);
        if (treeNode != null) {
            treeView.focusNode(treeNode);
            treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            treeView.getTreeState().setKey(treeNode.getId());
        }

        // Only element nodes stay visible; the "全部" root is hidden.
        treeView.setRootVisible(false);
        // 刷新候选
        EleBizCheckListboxEnum tabEnum =
                EleBizCheckListboxEnum.getEnumByCode(this.getPageCache().get(CACHE_TAB_ID));
        // Refreshing the uniqueness-tab list runs setFilter with the cache entries set above.
        BillList billList = (BillList) this.getControl(tabEnum.getBillKey());
        billList.addSetFilterListener(this::setFilter);
        billList.refresh();
    }

    /**
     * Server end after data bind event.
     *
     * @param e the e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 元素上移交易校验
     *
     * @param qFilters
     * @param ele
     */
    private void addQFiltersByUp(List<QFilter> qFilters, DynamicObject ele) {
        // 父元素选择条件 json_tag 包含此元素code
        QFilter qFilter = new QFilter("json_tag", "like", "%" + ele.getString("number") + "%");
        // 父元素有效
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        // 子元素时间偏移类型
        Integer subtimedeviationtype = EmptyCheckUtils.isEmpty(ele.get("timedeviationtype")) ? 1 : ele.getInt("timedeviationtype");
        // Candidate parents are enabled elements whose json_tag text contains this element's
        // number; a missing timedeviationtype on this element is treated as 1.
        DynamicObject[] tdm_element_groups = BusinessDataServiceHelper.load("tdm_element_group", "id,timedeviationtype", new QFilter[]{qFilter, qFilter2});

        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject dynamicObject : tdm_element_groups) {
            // Keeps only parents with a larger timedeviationtype, once each; e.g. with this
            // element at 1, a parent at 3 is kept and a parent at 1 is not.
            if (subtimedeviationtype < dynamicObject.getInt("timedeviationtype") && !ids.contains(dynamicObject.getLong("id"))) {
                ids.add(dynamicObject.getLong("id"));
            }
        }

        if (EmptyCheckUtils.isEmpty(ids)) {
            // With no match, filtering on id -1 is used in place of leaving the id unconstrained,
            // which would otherwise list every element passing the other filters.
            qFilters.add(new QFilter("id", "=", -1L));
        } else {
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * 参照元素下移交易校验
     *
     * @param qFilters
     * @param ele
     */
    private void addQFiltersByLow(List<QFilter> qFilters, DynamicObject ele) {
        // Bottom elements and elements without json_tag get the id -1 filter in place of a
        // sub-element list.
        Boolean bottom = ele.getBoolean("bottom");
        // 底层元素无下移
        if (bottom) {
            qFilters.add(new QFilter("id", "=", -1L));
        } else {
            String json_tag = ele.getString("json_tag");
            if (EmptyCheckUtils.isEmpty(json_tag)) {
                qFilters.add(new QFilter("id", "=", -1L));
            } else {
                // json_tag is parsed as a map and its "formula" entry holds the formula text.
                String json = (String) SerializationUtils.fromJsonString(json_tag, Map.class).get("formula");
                // 元素串中提取元素
                List<String> subEles = FormulaModifyHelper.getFormulaElementInfo(json).stream().map(p -> p.split("\\|")[1]).collect(Collectors.toList());
                Map<String, DynamicObject> code2EleInfoMap = ElementSqlServiceHelper.queryAllEnableEleInfoMap();

                Integer parenttimedeviationtype = EmptyCheckUtils.isEmpty(ele.get("timedeviationtype")) ? 1 : ele.getInt("timedeviationtype");

                List<Long> ids = new ArrayList<>(10);

                for (String subEle : subEles) {
                    // 过滤符号 运算符号 常量
                    DynamicObject dynamicObject = code2EleInfoMap.get(subEle);
                    // A token is dropped when it appears within the operator text, counts as a
                    // constant number, or has no enabled element; e.g. "+" is dropped.
                    boolean filter = !"+-*/()<><=>=abs(".contains(subEle) && !ElementUtil.isConstantNumber(subEle, code2EleInfoMap) && EmptyCheckUtils.isNotEmpty(dynamicObject);
                    // Keeps sub-elements with a smaller timedeviationtype than this element
                    // (missing treated as 1); e.g. parent 3, sub 1 is kept, once per id.
                    if (filter && parenttimedeviationtype > dynamicObject.getInt("timedeviationtype") && !ids.contains(dynamicObject.getLong("id"))) {
                        ids.add(dynamicObject.getLong("id"));
                    }
                }
                if (EmptyCheckUtils.isEmpty(ids)) {
                    qFilters.add(new QFilter("id", "=", -1L));
                } else {
                    qFilters.add(new QFilter("id", "in", ids));
                }
            }
        }

    }

    /**
     * 同级元素业务唯一校验
     *
     * @param qFilters
     * @param dynamicObject
     */
    private void addQFiltersByUK(List<QFilter> qFilters, DynamicObject dynamicObject) {
        Boolean bottom = dynamicObject.getBoolean("bottom");
        // Uniqueness candidates always share this element's timedeviationtype.
        qFilters.add(new QFilter("timedeviationtype", "=", dynamicObject.get("timedeviationtype")));
        String jsonTag = dynamicObject.getString("json_tag");

        // Bottom elements take their matching ids from ElementUtil.checkBottomUk; this runs only
        // when at least one enabled element exists, otherwise only id -1 is allowed.
        if (bottom) {
            // 获取有效元素
            Map<String, DynamicObject> eleInfoMap = ElementSqlServiceHelper.queryAllEnableEleInfoMap();
            if (EmptyCheckUtils.isEmpty(eleInfoMap)) {
                qFilters.add(new QFilter("id", "=", -1L));
            } else {
                List<Long> ids = ElementUtil.checkBottomUk(dynamicObject);
                if (EmptyCheckUtils.isEmpty(ids)) {
                    qFilters.add(new QFilter("id", "=", -1L));
                } else {
                    qFilters.add(new QFilter("id", "in", ids));
                }
            }
        } else {
            // Non-bottom elements conflict when their json_tag equals this one exactly.
            qFilters.add(new QFilter("json_tag", "=", jsonTag));
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Nothing is added until a tab key is cached.
        if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(CACHE_TAB_ID))) {

            //  checkbasic_unq  校验元素唯一性、checkbasic_low 参照元素下移、checkbasic_up 元素上移
            String itemId = this.getPageCache().get(CACHE_TAB_ID);
            EleBizCheckListboxEnum enumByCode = EleBizCheckListboxEnum.getEnumByCode(itemId);
            if (null == enumByCode) {
                // An unrecognised tab key stops the list with an error.
                throw new KDBizException("TAB itemId=" + itemId + " not found");
            }
            // 获取缓存的元素
            String eleId = getPageCache().get(CACHE_ELE_ID);
            if (EmptyCheckUtils.isEmpty(eleId)) {
                // With no element selected, only the id -1 filter is added and the list query
                // stops here.
                e.getQFilters().add(new QFilter("id", "=", -1L));
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eleId, "tdm_element_group");
            List<QFilter> qFilters = new ArrayList<>(10);
            // 排除当前元素
            qFilters.add(new QFilter("id", "!=", dynamicObject.get("id")));
            // 元素有效
            qFilters.add(new QFilter("enable", "=", "1"));
            // Each check type appends its own conditions after the two base filters (not this
            // element, enabled).
            switch (enumByCode) {
                case CHECK_UNQ:
                    addQFiltersByUK(qFilters, dynamicObject);
                    break;
                case CHECK_LOW:
                    addQFiltersByLow(qFilters, dynamicObject);
                    break;
                case CHECK_UP:
                    addQFiltersByUp(qFilters, dynamicObject);
                    break;
                default:
                    break;
            }

            if (EmptyCheckUtils.isEmpty(qFilters)) {
                qFilters.add(new QFilter("id", "=", -1L));
            }
            // The remaining filters are joined onto the first with and, and only that combined
            // filter goes into the event's list.
            QFilter qFilter = qFilters.get(0);
            if (null != qFilters && qFilters.size() > 1) {
                for (int i = 1; i < qFilters.size(); i++) {
                    qFilter.and(qFilters.get(i));
                }
            }
            List<QFilter> qFilters2 = e.getQFilters();
            qFilters2.add(qFilter);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent nodeEvent) {

        // The root node "0" is skipped; any other node id becomes the cached element.
        String id = (String) nodeEvent.getNodeId();
        if ("0".equalsIgnoreCase(id)) {
            return;
        }
        getPageCache().put(CACHE_ELE_ID, id);
        EleBizCheckListboxEnum tabEnum =
                EleBizCheckListboxEnum.getEnumByCode(this.getPageCache().get(CACHE_TAB_ID));
        // Refreshes the list of the tab already cached, so the checks re-run for the new element.
        BillList billList = (BillList) this.getControl(tabEnum.getBillKey());
        billList.addSetFilterListener(this::setFilter);
        billList.refresh();
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String subTabKey = event.getTabKey();
        // The new tab key is cached before the refresh, so setFilter picks the matching check
        // type.
        getPageCache().put(CACHE_TAB_ID, subTabKey);
        EleBizCheckListboxEnum tabEnum =
                EleBizCheckListboxEnum.getEnumByCode(subTabKey);
        BillList billList = (BillList) this.getControl(tabEnum.getBillKey());
        billList.addSetFilterListener(this::setFilter);
        billList.refresh();
    }

}
