// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list.events;

import kd.bos.mvc.list.TreeListView;

/** A tree list page is creating its view; a plug-in may give its own. */
public class CreateTreeListViewEvent {

    private TreeListView view;

    public CreateTreeListViewEvent(TreeListView view) {
        this.view = view;
    }

    public TreeListView getView() {
        return view;
    }

    public void setView(TreeListView view) {
        this.view = view;
    }
}
