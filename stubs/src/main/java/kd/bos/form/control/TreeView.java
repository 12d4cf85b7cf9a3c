// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Screen;

/** A tree of nodes with focus, a selected node and checked nodes. */
public class TreeView extends Control {

    /** The tree's current focus, selection and checks. */
    public class TreeState {

        /** The checked nodes' ids in the order the tree shows them (a parent before its children). */
        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            collectChecked(nodes, ids);
            for (String id : checkedNodeIds) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
            return ids;
        }

        /** The selected node as {id, parentid, text}; empty when nothing is selected. */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            if (selectedNodeId != null) {
                HashMap<String, Object> node = new HashMap<>();
                TreeNode found = findNode(selectedNodeId);
                node.put("id", selectedNodeId);
                node.put("parentid", found != null ? found.getParentid() : selectedParentId);
                node.put("text", found != null ? found.getText() : null);
                nodes.add(node);
            }
            return nodes;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setKey(String key) {
            stateKey = key;
        }

        public String getKey() {
            return stateKey;
        }
    }

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checkedNodeIds = new LinkedHashSet<>();
    private String focusNodeId;
    private String selectedNodeId;
    private String selectedParentId;
    private String stateKey;
    private boolean rootVisible = true;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** Host side: the user clicks a node; it becomes the selected node. */
    public void fireTreeNodeClick(TreeNodeEvent event) {
        selectedNodeId = event.getNodeId() == null ? null : String.valueOf(event.getNodeId());
        selectedParentId = event.getParentNodeId() == null ? null : String.valueOf(event.getParentNodeId());
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    /** Host side: the user checks or unchecks a node's box. */
    public void fireTreeNodeCheck(TreeNodeCheckEvent event) {
        if (event.getNodeId() != null) {
            String id = String.valueOf(event.getNodeId());
            if (event.getChecked()) {
                checkedNodeIds.add(id);
            } else {
                checkedNodeIds.remove(id);
            }
        }
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(event);
        }
    }

    /** Host side: the user checks or unchecks the box of the node with the id. */
    public void userCheck(String nodeId, boolean checked) {
        TreeNode node = findNode(nodeId);
        fireTreeNodeCheck(new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, checked));
    }

    /** A click on a node raised by code, as if the user had clicked it. */
    public void treeNodeClick(String parentId, String nodeId) {
        fireTreeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The top-level nodes. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        if (node != null) {
            nodes.add(node);
        }
    }

    public void addNodes(List<TreeNode> nodeList) {
        if (nodeList != null) {
            for (TreeNode node : nodeList) {
                addNode(node);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        checkedNodeIds.clear();
        focusNodeId = null;
        selectedNodeId = null;
        selectedParentId = null;
    }

    /** Replaces the node of the same id (with its children) by the given one. */
    public void updateNode(TreeNode node) {
        if (node == null) {
            return;
        }
        if (!replace(nodes, node)) {
            nodes.add(node);
        }
        print(node, "");
    }

    /** Shows a node and the children it holds as "[tree]" lines, each level indented. */
    public static void print(TreeNode node, String indent) {
        Screen.show("[tree] " + indent + node.getId() + " " + (node.getText() == null ? "" : node.getText()));
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                print(child, indent + "  ");
            }
        }
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
        record("focus", focusNodeId);
    }

    public void checkNodes(List<TreeNode> nodeList) {
        List<String> ids = new ArrayList<>();
        if (nodeList != null) {
            for (TreeNode node : nodeList) {
                if (node != null) {
                    ids.add(node.getId());
                }
            }
        }
        checkedNodeIds.addAll(ids);
        record("check", ids);
    }

    public void uncheckNodes(List<String> nodeIds) {
        if (nodeIds != null) {
            checkedNodeIds.removeAll(nodeIds);
        }
        record("uncheck", nodeIds);
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
        record("rootvisible", rootVisible);
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    private TreeNode findNode(String id) {
        return find(nodes, id);
    }

    private void collectChecked(List<TreeNode> list, List<String> ids) {
        if (list != null) {
            for (TreeNode node : list) {
                if (checkedNodeIds.contains(node.getId()) && !ids.contains(node.getId())) {
                    ids.add(node.getId());
                }
                collectChecked(node.getChildren(), ids);
            }
        }
    }

    private static TreeNode find(List<TreeNode> list, String id) {
        if (list == null) {
            return null;
        }
        for (TreeNode node : list) {
            if (id.equals(node.getId())) {
                return node;
            }
            TreeNode found = find(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean replace(List<TreeNode> list, TreeNode node) {
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (node.getId().equals(list.get(i).getId())) {
                list.set(i, node);
                return true;
            }
            if (replace(list.get(i).getChildren(), node)) {
                return true;
            }
        }
        return false;
    }
}
