// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the dialogs that pick nodes from trees. Each tree's root and nodes are kept in the page
 * cache as JSON, so getNode and getRoot hand out new copies (node data as JSONObject) that a
 * plug-in may rearrange freely. A tree's search box (field search_<tree>) is stepped through with
 * the buttons searchbefore_<tree> and searchnext_<tree>.
 */
public abstract class AbstractTreePlugin extends AbstractFormPlugin implements TreeNodeCheckListener {

    private static final String ROOT = "tree_root_";
    private static final String NODES = "tree_nodes_";
    private static final String HIT = "tree_hit_";
    private static final String SEARCH = "search_";
    private static final String SEARCH_BEFORE = "searchbefore_";
    private static final String SEARCH_NEXT = "searchnext_";

    /** Listens to the search buttons of the tree. */
    public void addEnterListener(String treeKey) {
        addClickListeners(SEARCH_BEFORE + treeKey, SEARCH_NEXT + treeKey);
    }

    public void setRoot(String treeKey, TreeNode root) {
        getPageCache().put(ROOT + treeKey, JSON.toJSONString(root));
    }

    /** The tree's root with the bound nodes hung under it; null when the tree has no root. */
    public TreeNode getRoot(String treeKey) {
        String cached = getPageCache().get(ROOT + treeKey);
        if (cached == null) {
            return null;
        }
        TreeNode root = JSON.parseObject(cached, TreeNode.class);
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        byId.put(root.getId(), root);
        for (TreeNode node : nodes(treeKey)) {
            byId.putIfAbsent(node.getId(), node);
        }
        for (TreeNode node : byId.values()) {
            if (node != root) {
                byId.getOrDefault(node.getParentid(), root).addChild(node);
            }
        }
        return root;
    }

    /** Keeps the tree's nodes (the root among them or not) and shows them under the root. */
    public void bind(String treeKey, List<TreeNode> nodes) {
        getPageCache().put(NODES + treeKey, JSON.toJSONString(nodes));
        TreeView tree = getView().getControl(treeKey);
        tree.deleteAllNodes();
        tree.addNode(getRoot(treeKey));
    }

    /** A copy of the tree's node with the id, without its children; null when there is none. */
    public TreeNode getNode(String treeKey, String nodeId) {
        for (TreeNode node : nodes(treeKey)) {
            if (node.getId().equals(nodeId)) {
                return node;
            }
        }
        String root = getPageCache().get(ROOT + treeKey);
        TreeNode rootNode = root == null ? null : JSON.parseObject(root, TreeNode.class);
        return rootNode != null && rootNode.getId().equals(nodeId) ? rootNode : null;
    }

    private List<TreeNode> nodes(String treeKey) {
        String cached = getPageCache().get(NODES + treeKey);
        return cached == null ? new ArrayList<>() : JSON.parseArray(cached, TreeNode.class);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.startsWith(SEARCH_BEFORE)) {
            search(key.substring(SEARCH_BEFORE.length()), -1);
        } else if (key.startsWith(SEARCH_NEXT)) {
            search(key.substring(SEARCH_NEXT.length()), 1);
        }
    }

    /** Focuses the previous (-1) or next (1) node whose text holds the tree's search text. */
    private void search(String treeKey, int step) {
        Object text = getModel().getValue(SEARCH + treeKey);
        List<TreeNode> hits = new ArrayList<>();
        for (TreeNode node : nodes(treeKey)) {
            if (text != null && node.getText() != null && node.getText().contains(text.toString())) {
                hits.add(node);
            }
        }
        if (hits.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("没有找到“%s”。", "AbstractTreePlugin_0",
                    "taxc-bdtaxr-common", new Object[0]), text == null ? "" : text));
            return;
        }
        // The last hit is kept with its text, so a new text starts again from its first hit.
        String last = getPageCache().get(HIT + treeKey);
        int index = step > 0 ? 0 : hits.size() - 1;
        if (last != null && last.startsWith(text + "\n")) {
            index = Math.floorMod(Integer.parseInt(last.substring(last.indexOf('\n') + 1)) + step, hits.size());
        }
        getPageCache().put(HIT + treeKey, text + "\n" + index);
        TreeView tree = getView().getControl(treeKey);
        tree.focusNode(hits.get(index));
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
    }
}
