// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.Query;
import kd.bos.host.Screen;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The rows grid of a list page: the selected rows, the row the user acted on, and a filter that a
 * plug-in sets on top of the list's own.
 */
public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private QFilter filter;
    private List<String> shownPks;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    private ListView listView() {
        return (ListView) getView();
    }

    public MainEntityType getEntityType() {
        return listView().getEntityType();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
        this.currentRow = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentRow) {
        this.currentRow = currentRow;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** Replaces the filter a plug-in set on the grid before. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void refresh() {
        if (getView() instanceof ListView) {
            listView().reload();
        } else {
            showRows();
        }
    }

    public void refreshData() {
        refresh();
    }

    /**
     * A list placed on a form page: the rows of the entity that its control kind names
     * ("billlist:<entityId>"), filtered by this grid's filter and its setFilter listeners, shown
     * with the entity's list columns (else number and name).
     */
    private void showRows() {
        String kind = ((FormView) getView()).getControlKind(key);
        MainEntityType entity = EntityMetadataCache.getDataEntityType(kind.substring(kind.indexOf(':') + 1));
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent event = new SetFilterEvent(this, null, filters);
        fireSetFilter(event);
        filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        List<String> columns = entity.getPlugins("listColumns");
        if (columns.isEmpty()) {
            columns = Arrays.asList("number", "name");
        }
        List<DynamicObject> rows = Query.rows(entity.getName(), "id," + String.join(",", columns), filters.toArray(new QFilter[0]), "number", -1);
        Screen.show("[list] " + key + " " + entity.getName() + " " + rows.size() + " rows");
        shownPks = new ArrayList<>();
        for (DynamicObject row : rows) {
            shownPks.add(String.valueOf(row.get("id")));
            StringBuilder line = new StringBuilder("  ").append(row.get("id"));
            for (String column : columns) {
                line.append(" | ").append(column).append('=').append(Screen.text(row.get(column)));
            }
            Screen.show(line.toString());
        }
    }

    /** The pks of the rows a list placed on a form page shows, or null before it shows any. */
    public List<String> getShownPks() {
        return shownPks;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        currentRow = null;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void fireHyperLinkClick(HyperLinkClickEvent event) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void fireSetFilter(SetFilterEvent event) {
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(event);
        }
    }

    public void addActiveViewListener(Object listener) {
    }
}
