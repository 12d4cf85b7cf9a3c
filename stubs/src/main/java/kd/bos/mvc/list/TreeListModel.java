// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/**
 * The tree of a tree list: nodes are the rows of the tree entity (the list's own entity for a tree
 * basedata, the group entity for a grouped list), children found by "parent", filtered by the tree
 * filter. The root node has id "0".
 */
public class TreeListModel implements ITreeModel {

    public static final String ROOT_ID = "0";

    private String treeEntityId;
    private TreeNode root;
    private Object currentNodeId = ROOT_ID;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel() {
        root = new TreeNode("", ROOT_ID, "");
        root.setChildren(new ArrayList<>());
    }

    public void setTreeEntityId(String treeEntityId, String rootText) {
        this.treeEntityId = treeEntityId;
        root.setText(rootText);
    }

    public String getTreeEntityId() {
        return treeEntityId;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** The node, its children read again from the tree entity. */
    @Override
    public TreeNode refreshNode(Object nodeId) {
        TreeNode node = root.getTreeNode(String.valueOf(nodeId), 50);
        if (node == null) {
            return null;
        }
        node.setChildren(loadChildren(node.getId()));
        return node;
    }

    /** The children of a node, from the tree entity's rows that pass the tree filter. */
    public List<TreeNode> loadChildren(String nodeId) {
        List<TreeNode> children = new ArrayList<>();
        if (treeEntityId == null) {
            return children;
        }
        List<QFilter> filters = new ArrayList<>(treeFilter);
        filters.add(ROOT_ID.equals(nodeId) ? QFilter.isNull("parent") : new QFilter("parent", "=", Long.valueOf(nodeId)));
        Object order = queryParas.get("order");
        List<DynamicObject> rows = Query.rows(treeEntityId, "id,number,name", filters.toArray(new QFilter[0]), order == null ? "number" : order.toString(), -1);
        for (DynamicObject row : rows) {
            TreeNode child = new TreeNode(nodeId, row.getString("id"), row.getString("number") + " " + row.getString("name"));
            child.setData(row);
            children.add(child);
        }
        return children;
    }
}
