// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * Helpers of the tree controls.
 */
public class TreeUtils {

    /** Opens the node and every node under it and shows them so in the tree; no node, no change. */
    public static void expandAll(TreeView tree, TreeNode root) {
        if (tree == null || root == null) {
            return;
        }
        open(root);
        tree.updateNode(root);
    }

    private static void open(TreeNode node) {
        node.setIsOpened(true);
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                open(child);
            }
        }
    }
}
