// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * The tree of a tree list: its root, the focused node and the filter of node queries.
 */
public interface ITreeModel {

    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    List<QFilter> getTreeFilter();

    TreeNode refreshNode(Object nodeId);
}
