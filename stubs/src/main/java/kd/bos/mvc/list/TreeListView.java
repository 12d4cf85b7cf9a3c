// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * The tree part of a tree list page. Plug-ins may hand the page a subclass of their own.
 */
public class TreeListView {

    private final TreeListModel treeModel = new TreeListModel();
    private ListView listView;
    private String readWith;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public ListView getListView() {
        return listView;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return listView.getControl("treeview");
    }

    /**
     * Reads the root's children again (through the plug-ins' refreshNode) when it has none or the
     * tree filter changed since they were read, shows the tree and the rows under the focused node.
     */
    public void refresh() {
        TreeNode root = treeModel.getRoot();
        if (root.getChildren() == null || root.getChildren().isEmpty() || !treeModel.getTreeFilter().toString().equals(readWith)) {
            root.setChildren(listView.children(root.getId()));
            readWith = treeModel.getTreeFilter().toString();
        }
        getTreeView().deleteAllNodes();
        getTreeView().addNode(root);
        TreeView.print(root, "");
        listView.showNode(String.valueOf(treeModel.getCurrentNodeId()));
    }

    public void focusRootNode() {
        treeModel.setCurrentNodeId(treeModel.getRoot().getId());
    }

    public void refreshTreeNode(String nodeId) {
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, 50);
        if (node != null) {
            node.setChildren(listView.children(nodeId));
        }
    }
}
