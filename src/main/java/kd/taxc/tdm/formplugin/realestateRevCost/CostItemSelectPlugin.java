/*
 * Runs a modal picker with two trees: the left tree lists the enabled cost items of the
 * organisation passed by the parent page, and the right tree mirrors whatever is checked on the
 * left as a hierarchy. afterCreateNewData builds the left tree first, then the right tree. Every
 * check change, whether from a single node or from the checkall field, ends in refreshRightTree,
 * which rebuilds the right tree from the left tree's checked state. Checking a node also checks
 * all its ancestors up to the "-1" root. Submit returns the checked id list, root included, to the
 * parent and closes the view.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.plugin.AbstractTreePlugin;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tdm.business.realestateRevCost.CostItemBusiness;

public class CostItemSelectPlugin extends AbstractTreePlugin {

    private static final String BTN_SUBMIT = "submit";
    private static final String TREE_LEFT = "tree_left";
    private static final String TREE_RIGHT = "tree_right";
    private static final String CHECKALL = "checkall";
    /**
     * Page-cache key holding a JSON list of every left node id plus the root "-1". loadLeftTree
     * writes it and propertyChanged reads it to check or uncheck everything at once.
     */
    private static final String LEFT_ALLNODES_IDLIST = "LEFT_ALLNODES_IDLIST";

    @Override
    public void initialize() {
        TreeView leftTreeView = this.getView().getControl(TREE_LEFT);
        // Needed so that treeNodeCheck is called when a left node is checked or unchecked.
        leftTreeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.addEnterListener(TREE_LEFT);
        // 按钮点击-监听
        this.addClickListeners(BTN_SUBMIT);
    }






    @Override
    public void afterCreateNewData(EventObject e) {
        // The left tree must be loaded and its default checks applied first, because loadRightTree
        // ends in refreshRightTree, which reads the left tree's checked nodes.
        this.loadLeftTree();
        this.loadRightTree();
    }



    /**
     * 加载左侧树
     */
    public void loadLeftTree() {

        // 添加根节点
        TreeNode leftRoot = this.setRootNode(TREE_LEFT);
        DynamicObject[] costItemObjects = null;

        Long orgid = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 父页面传入的组织
        if (customParams.get("org")!=null){
            // The parent page passes the organisation as a JSON object, and only its id is used.
            JSONObject org = (JSONObject) customParams.get("org");
            orgid = org.getLong("id");
        }
        // Without an org id the left tree gets a root but no bound nodes, and no id list is
        // cached, so checkall finds nothing to toggle.
        if (orgid==null){
            return;
        }

        //查询组织下启用的成本项目
        QFilter orgFilter = new QFilter("org.id", "=", orgid);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(orgFilter);
        filterList.add(enableFilter);

        // Only id, number, name and parent are loaded; the tree needs nothing else.
        costItemObjects = CostItemBusiness.queryCostItemsByFilter(filterList, "id,number,name,parent");

        if (costItemObjects == null || costItemObjects.length == 0) {
            return;
        }
        // 处理左侧树
        List<TreeNode> nodeList = new ArrayList<>(costItemObjects.length + 1);
        List<String> nodeIdList = new ArrayList<String>(costItemObjects.length + 1);
        for (DynamicObject obj : costItemObjects) {
            TreeNode leftNode = new TreeNode();

            String id = obj.getString("id");
            String name = obj.getString("name");
            DynamicObject parentNode = obj.getDynamicObject("parent");

            // Top-level items point at "-1", the id setRootNode gives the root, so they hang under
            // the root and the ancestor walk in treeNodeCheck ends there.
            if (parentNode != null) {
                leftNode.setParentid(parentNode.getString("id"));
            } else {
                leftNode.setParentid("-1");
            }
            leftNode.setId(id);
            leftNode.setText(name);
            Map<String,String> data = new HashMap<>();
            // costitemnumber is the key refreshRightTree sorts sibling nodes by in the right tree.
            data.put("costitemname",name);
            data.put("costitemnumber",obj.getString("number"));
            leftNode.setData(data);
            nodeList.add(leftNode);
            nodeIdList.add(id);
        }
        // 把根节点也添加到最后
        nodeList.add(leftRoot);
        // 放入到左侧树缓存中
        this.bind(TREE_LEFT, nodeList);
        // 默认展开所有
        TreeUtils.expandAll(this.getView().getControl(TREE_LEFT), this.getRoot(TREE_LEFT));
        // The root id is cached too, so checkall also checks or unchecks the root.
        nodeIdList.add("-1");
        this.getPageCache().put(LEFT_ALLNODES_IDLIST, JSONObject.toJSONString(nodeIdList));

        // 默认勾选
        if (customParams.containsKey("listNode")){
            List<TreeNode> oldCheckedNodes = new ArrayList<>();
            // Each element carries a costitemid, built by the template form from its existing
            // entry rows. Each one is looked up as a left node so those items start out checked.
            JSONArray oldCostItemJSONArray = (JSONArray) customParams.get("listNode");
            if (oldCostItemJSONArray == null || oldCostItemJSONArray.isEmpty()) {
                return;
            }
            for (Object oldCostItemJson : oldCostItemJSONArray) {
                oldCheckedNodes.add(getNode(TREE_LEFT, ((JSONObject) oldCostItemJson).getString("costitemid")));
            }
            //设置已勾选的节点
            if (!oldCheckedNodes.isEmpty()) {
                TreeView leftTree = this.getView().getControl(TREE_LEFT);
                //需要添加根节点，否则设置默认勾选 不生效
                oldCheckedNodes.add(getRoot(TREE_LEFT));
                leftTree.checkNodes(oldCheckedNodes);
            }
        }
    }
    /**
     * 加载右侧侧树
     */
    public void loadRightTree() {
        // 添加根节点
        TreeNode root = this.setRootNode(TREE_RIGHT);
        // 处理右侧树数据，右侧树也需要有根节点
        List<TreeNode> listNode = new ArrayList<>();

        // 添加root节点
        listNode.add(root);

        // 放入到右侧树缓存中
        this.bind(TREE_RIGHT, listNode);
        this.refreshRightTree();
    }

    /**
     * 事件处理
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Search buttons from the base tree plugin are passed on to it; other keys are handled
        // here.
        if (key.startsWith("searchbefore_") || key.startsWith("searchnext_")) {
            super.click(evt);
        }

        if (BTN_SUBMIT.equals(key)) {
            TreeView leftTree = this.getView().getControl(TREE_LEFT);
            // 选中的节点id集合
            List<String> checkedNodeIds = leftTree.getTreeState().getCheckedNodeIds();
            // Because checking any item also checks the root, one id means only the root is
            // checked and no cost item was picked. For example, checking one top-level item gives
            // [item, "-1"], which is size 2.
            if (checkedNodeIds == null || checkedNodeIds.size() <= 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本项目。","CostItemSelectPlugin_1","taxc-tdm-formplugin",new Object[0]));
                return;
            }
            // The returned list still contains "-1", and the receiving form skips it.
            this.getView().returnDataToParent(checkedNodeIds);
            this.getView().close();
        }
    }



    /**
     * 复选框事件
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // 左侧树
        TreeView leftTree = this.getView().getControl(TREE_LEFT);
        // 勾选才需要处理数父子逻辑
        if (event.getChecked()) {
            // 父节点id为空，刷新右侧树后返回
            if (StringUtils.isEmpty((String) event.getParentNodeId())) {
                // Only the root has an empty parent id, so checking the root needs no ancestor
                // walk.
                this.refreshRightTree();
                return;
            }
            String parentNodeId = (String) event.getParentNodeId();
            // 循环找父节点，然后将父节点全部后台做勾选处理
            List<TreeNode> parentNodes = new ArrayList<>();
            // Walks upward until an empty parent id or an unknown node. For item C under B under
            // top-level A, this collects B, A and then the root, whose parent "" ends the loop.
            while (StringUtils.isNotEmpty(parentNodeId)) {
                TreeNode parentNode = this.getNode(TREE_LEFT, parentNodeId);
                if (parentNode != null) {
                    parentNodes.add(parentNode);
                    parentNodeId = parentNode.getParentid();
                } else {
                    parentNodeId = "";
                }
            }
            // 后台做勾选处理
            if (!parentNodes.isEmpty()) {
                leftTree.checkNodes(parentNodes);
            }
        } else {
            // 当前节点
            String currentNodeId = (String) event.getNodeId();
            if (StringUtils.isEmpty(currentNodeId)) {
                return;
            }
            // 当前节点做取消勾选处理
            List<String> nodeList = new ArrayList<>();
            nodeList.add(currentNodeId);
            leftTree.uncheckNodes(nodeList);
        }
        // 刷新右侧树
        this.refreshRightTree();
    }

    /**
     * 刷新右侧树，按左侧树勾选节点的层级关系重建右侧树，子节点按成本项目编号排序。
     */
    protected void refreshRightTree() {
        // 左侧树
        TreeView leftTree = this.getView().getControl(TREE_LEFT);
        // 右侧树
        TreeView rightTree = this.getView().getControl(TREE_RIGHT);
        // 删除右侧所有数据
        rightTree.deleteAllNodes();

        // 存储left节点id和节点间的映射（右侧树节点和左侧树节点关系和左侧相同）
        // mapNode 节点id 和左侧原节点对象
        Map<String, TreeNode> leftCheckNodedMap;
        // These ids include nodes checked by the ancestor walk, so a checked child's parents are
        // normally in the list.
        List<String> leftCheckedIds = leftTree.getTreeState().getCheckedNodeIds();
        List<TreeNode> leftCheckedNodes = new ArrayList<>();

        // Collectors.toMap needs distinct ids and a non-null node for each id.
        leftCheckNodedMap = leftCheckedIds.stream().collect(Collectors.toMap(Function.identity(), leftId -> this.getNode(TREE_LEFT, leftId)));


        if (leftCheckedIds != null && !leftCheckedIds.isEmpty()) {
            // Links each checked node under its checked parent. A node whose parent is not checked
            // is added to the right tree without a parent link.
            for (String leftId : leftCheckedIds) {
                if ("-1".equals(leftId)) {
                    continue;
                }
                TreeNode leftNode = leftCheckNodedMap.get(leftId);
                if ( leftNode != null&&StringUtils.isNotEmpty(leftNode.getParentid())) {
                    //判断 是否包含父级
                    if(leftCheckNodedMap.containsKey(leftNode.getParentid())){
                        leftCheckNodedMap.get(leftNode.getParentid()).addChild(leftNode);
                    }
                }
            }
        }

        leftCheckNodedMap.values().forEach(node -> {
            List<TreeNode> nodeList = node.getChildren();
            if (nodeList != null) {
                // Numbers are compared as strings, so "10" sorts before "9".
                nodeList.sort(Comparator.comparing(childNode -> ((JSONObject)childNode.getData()).getString("costitemnumber")));
                node.setChildren(nodeList);
            }
        });

        // Every checked node, nested ones included, is handed to addNodes together with the root.
        leftCheckedNodes = leftCheckNodedMap.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());

        // 右侧树添加勾选的节点
        rightTree.addNodes(leftCheckedNodes);
        // This is null when the root is not checked, for example when nothing is checked.
        TreeNode rightRoot = leftCheckNodedMap.get("-1");
        // 默认展开所有
        TreeUtils.expandAll(this.getView().getControl(TREE_RIGHT), rightRoot);
    }

    /**
     * 设置根节点
     *
     * @param treeName 树名
     */
    public TreeNode setRootNode(String treeName) {
        // 添加根节点
        TreeNode rootRight = new TreeNode();
        // The empty parent id marks the root and stops the ancestor walk in treeNodeCheck.
        rootRight.setId("-1");
        rootRight.setText(ResManager.loadKDString("成本项目","CostItemSelectPlugin_0","taxc-tdm-formplugin",new Object[0]));
        rootRight.setParentid("");
        this.setRoot(treeName, rootRight);
        return rootRight;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(CHECKALL.equals(e.getProperty().getName())) {
            String leftAllNodesId = this.getPageCache().get(LEFT_ALLNODES_IDLIST);
            List<String> leftAllNodeIdList = (List<String>) JSONObject.parseObject(leftAllNodesId, List.class);
            // 左侧树
            TreeView leftTree = this.getView().getControl(TREE_LEFT);
            if (CollectionUtils.isNotEmpty(leftAllNodeIdList)) {
                // A cleared or false checkall value unchecks every cached id; true checks every
                // node looked up from those ids.
                if (null == e.getChangeSet()[0].getNewValue() ||
                        !(Boolean) e.getChangeSet()[0].getNewValue()) {
                    // 所有节点做取消勾选处理
                    leftTree.uncheckNodes(leftAllNodeIdList);
                } else {
                    boolean flag = (Boolean) e.getChangeSet()[0].getNewValue();
                    if (flag) {
                        List<TreeNode> leftAllNodesList = new ArrayList<>();
                        leftAllNodesList = leftAllNodeIdList.stream().map(id -> this.getNode(TREE_LEFT,id)).collect(Collectors.toList());
                        leftTree.checkNodes(leftAllNodesList);
                    }
                }
                // The right tree is rebuilt only when a cached id list exists.
                this.refreshRightTree();
            }
    }
    }
}
