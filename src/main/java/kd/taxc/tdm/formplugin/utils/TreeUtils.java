package kd.taxc.tdm.formplugin.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * Tree helpers of the plug-ins: the permitted org list of the tax base module
 * (queryOrgListHasPermission, inherited), and trees built from flat node lists.
 */
public class TreeUtils extends kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils {

    private static final String CACHE_PREFIX = "treeutils_nodes_";

    /**
     * Hangs each node under the node of its parent id, shows the top nodes in the tree (replacing
     * what it showed), opened when expand is true, and keeps them in the page cache for getTreeNode.
     */
    public static void build(TreeView tree, List<TreeNode> nodes, IPageCache pageCache, boolean expand) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            node.setIsOpened(expand);
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else {
                roots.add(node);
            }
        }
        tree.deleteAllNodes();
        tree.addNodes(roots);
        pageCache.put(CACHE_PREFIX + tree.getKey(), JSON.toJSONString(roots));
    }

    /** The node with the id among those build kept for the tree; null when there is none. */
    public static TreeNode getTreeNode(IPageCache pageCache, TreeView tree, String nodeId) {
        String cached = pageCache.get(CACHE_PREFIX + tree.getKey());
        if (cached == null) {
            return null;
        }
        for (TreeNode root : JSON.parseArray(cached, TreeNode.class)) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null) {
                return node;
            }
        }
        return null;
    }
}
