// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

/**
 * Base of the plug-ins of a list page with a tree. Clicking a node shows the node's rows unless a
 * plug-in overrides treeNodeClick.
 */
public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    public ITreeModel getTreeModel() {
        TreeListView treeListView = getTreeListView();
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    public TreeListView getTreeListView() {
        return ((ListView) getView()).getTreeListView();
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    /** The tree's search box. */
    public void search(SearchEnterEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        ((ListView) getView()).showNode(String.valueOf(e.getNodeId()));
    }
}
