// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

/** A list is about to build its columns; columns removed from the list are not shown. */
public class BeforeCreateListColumnsArgs {

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
