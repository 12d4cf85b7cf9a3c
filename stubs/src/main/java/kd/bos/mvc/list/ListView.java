// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Screen;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * A list page of a bill or basedata entity: rows filtered by the show parameter, the filter
 * columns, the search, the tree node and the plug-ins; selected rows; an optional tree.
 */
public class ListView extends FormView implements IListView {

    private final MainEntityType entityType;
    private TreeListView treeListView;
    private ListDataProvider dataProvider = new ListDataProvider();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> searchValues = new LinkedHashMap<>();
    private QFilter nodeFilter;
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(FormShowParameter showParameter, MainEntityType entityType, IFormView parent) {
        super(showParameter, entityType, parent);
        this.entityType = entityType;
        for (String field : entityType.getPlugins("filterColumns")) {
            IDataEntityProperty p = entityType.getProperty(field.split("\\.")[0]);
            filterColumns.add(new CommonFilterColumn(field, p == null ? field : p.getDisplayName().getLocaleValue()));
        }
    }

    /** Fires an event on the page's list plug-ins. */
    public void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Fires an event on the page's tree list plug-ins. */
    public void fireTree(java.util.function.Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    @Override
    public String getEntityId() {
        return entityType.getName();
    }

    @Override
    public String getBillFormId() {
        return entityType.getName();
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public Map<String, List<Object>> getSearchValues() {
        return searchValues;
    }

    public void setDataProvider(ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public ListDataProvider getDataProvider() {
        return dataProvider;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(TreeListView treeListView) {
        this.treeListView = treeListView;
        treeListView.setListView(this);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The value of each filter column and searched field, by field name. */
    @Override
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        for (FilterColumn column : filterColumns) {
            List<Object> values = column.getDefaultValues();
            if (values != null && !values.isEmpty()) {
                filters.setFilter(column.getFieldName(), "=", new ArrayList<>(values));
            }
        }
        for (Map.Entry<String, List<Object>> value : searchValues.entrySet()) {
            filters.setFilter(value.getKey(), "=", value.getValue());
        }
        return filters;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            all.add(selectedRow(row));
        }
        return all;
    }

    /** The list row with this pk as a selected row. */
    public ListSelectedRow selectedRow(Object pk) {
        for (DynamicObject row : rows) {
            if (String.valueOf(row.get("id")).equals(String.valueOf(pk))) {
                return selectedRow(row);
            }
        }
        ListSelectedRow selected = new ListSelectedRow(pk);
        return selected;
    }

    private ListSelectedRow selectedRow(DynamicObject row) {
        ListSelectedRow selected = new ListSelectedRow(row.get("id"));
        if (row.containsProperty("number")) {
            selected.setNumber(row.getString("number"));
        } else if (row.containsProperty("billno")) {
            selected.setNumber(row.getString("billno"));
        }
        if (row.containsProperty("name")) {
            selected.setName(row.getString("name"));
        }
        selected.setRowKey(rows.indexOf(row));
        return selected;
    }

    /** The fields the list shows: the design's "listColumns", else number/name and the header fields. */
    public List<String> getColumns() {
        List<String> columns = entityType.getPlugins("listColumns");
        if (!columns.isEmpty()) {
            return columns;
        }
        for (IDataEntityProperty p : entityType.getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || p instanceof EntryProp || p instanceof MulBasedataProp
                    || name.startsWith("creat") || name.startsWith("modif") || "longnumber".equals(name) || "level".equals(name) || "isleaf".equals(name)) {
                continue;
            }
            columns.add(p instanceof BasedataProp ? name + "." + shownField((BasedataProp) p) : name);
        }
        return columns;
    }

    /** The field a basedata column shows of the referenced record: its name, else its number or bill number. */
    private static String shownField(BasedataProp p) {
        if (p.getBaseEntityId() != null && EntityMetadataCache.exists(p.getBaseEntityId())) {
            MainEntityType ref = EntityMetadataCache.getDataEntityType(p.getBaseEntityId());
            for (String field : new String[]{"name", "number", "billno"}) {
                if (ref.getProperty(field) != null) {
                    return field;
                }
            }
        }
        return "name";
    }

    /** Every filter the rows pass, the plug-ins' setFilter included. */
    public List<QFilter> getListFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
            QFilter filter = ((ListShowParameter) showParameter).getListFilterParameter().getFilter();
            if (filter != null) {
                filters.add(filter);
            }
        }
        for (FilterColumn column : filterColumns) {
            if (searchValues.containsKey(column.getFieldName())) {
                // a value searched for a filter column replaces the column's value
                continue;
            }
            QFilter filter = valueFilter(columnField(column.getFieldName()), column.getDefaultValues());
            if (filter != null) {
                filters.add(filter);
            }
        }
        for (Map.Entry<String, List<Object>> value : searchValues.entrySet()) {
            QFilter filter = valueFilter(value.getKey(), value.getValue());
            if (filter != null) {
                filters.add(filter);
            }
        }
        if (nodeFilter != null) {
            filters.add(nodeFilter);
        }
        if (getBillList().getFilter() != null) {
            filters.add(getBillList().getFilter());
        }
        SetFilterEvent event = new SetFilterEvent(getBillList(), null, filters);
        fireList(p -> p.setFilter(event));
        getBillList().fireSetFilter(event);
        List<QFilter> result = new ArrayList<>(event.getQFilters());
        result.addAll(event.getCustomQFilters());
        return result;
    }

    /** The field a filter column filters: a column of a basedata field ("org.name") holds the ids of the picked rows. */
    private String columnField(String field) {
        String[] path = field.split("\\.");
        return path.length == 2 && entityType.getProperty(path[0]) instanceof BasedataProp ? path[0] + ".id" : field;
    }

    /** A filter column's or search's values as a filter: a date pair (dates or their texts) is a range, else "in". */
    private QFilter valueFilter(String field, List<Object> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        List<Object> items = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof JSONArray) {
                items.addAll((JSONArray) value);
            } else if (value instanceof String && field.endsWith(".id") && ((String) value).contains(",")) {
                // the picked ids of a basedata column, carried as one comma-joined text
                items.addAll(Arrays.asList(((String) value).split(",")));
            } else if (value != null && !"".equals(value)) {
                items.add(value);
            }
        }
        if (items.isEmpty()) {
            return null;
        }
        if (entityType.getProperty(field) instanceof DateProp) {
            items.replaceAll(FieldProp::parseDate);
        }
        if (items.size() == 2 && items.get(0) instanceof Date && items.get(1) instanceof Date) {
            return new QFilter(field, ">=", items.get(0)).and(new QFilter(field, "<=", items.get(1)));
        }
        return items.size() == 1 ? new QFilter(field, "=", items.get(0)) : new QFilter(field, "in", items);
    }

    /** Reads the rows again and shows them. */
    public void reload() {
        List<String> columns = getColumns();
        String select = "id," + String.join(",", columns);
        dataProvider.setContext(entityType.getName(), select, getListFilters().toArray(new QFilter[0]), entityType.getDesign().getString("listOrder"));
        // The provider is asked for every row in one call (limit -1), whereas the platform's list
        // asks it for one page of rows at a time.
        rows = dataProvider.getData(0, -1);
        // Rows are handed to Screen.show as text lines, whereas the platform's list sends them to
        // a grid on the client.
        Screen.show("[list] " + entityType.getName() + " " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("  ").append(row.get("id"));
            for (String column : columns) {
                Object value = row.get(column);
                PackageDataEvent event = new PackageDataEvent(new ColumnDesc(column), row, value);
                fireList(p -> p.packageData(event));
                line.append(" | ").append(column).append('=').append(Screen.text(event.getFormatValue()));
            }
            Screen.show(line.toString());
        }
    }

    @Override
    public void refresh() {
        reload();
    }

    /** The children of a tree node: what the plug-ins' refreshNode gives, else the tree entity's rows. */
    public List<TreeNode> children(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(getControl("treeview"), nodeId);
        fireTree(p -> p.refreshNode(event));
        if (event.getChildNodes() != null) {
            return event.getChildNodes();
        }
        return ((TreeListModel) treeListView.getTreeModel()).loadChildren(nodeId);
    }

    /** Shows the rows of a tree node: the node and its subtree, or everything at the root. */
    public void showNode(String nodeId) {
        TreeListModel model = (TreeListModel) treeListView.getTreeModel();
        model.setCurrentNodeId(nodeId);
        TreeNode node = model.getRoot().getTreeNode(nodeId, 50);
        if (node != null && (node.getChildren() == null || node.getChildren().isEmpty())) {
            node.setChildren(children(nodeId));
        }
        if (TreeListModel.ROOT_ID.equals(nodeId) || node == null) {
            nodeFilter = null;
        } else {
            String groupField = entityType.getDesign().getJSONObject("tree") == null ? null : entityType.getDesign().getJSONObject("tree").getString("field");
            DynamicObject treeRow = kd.bos.host.Store.load(model.getTreeEntityId(), nodeId);
            String longNumber = treeRow == null ? null : treeRow.getString("longnumber");
            String path = groupField == null ? "longnumber" : groupField + ".longnumber";
            nodeFilter = longNumber == null || longNumber.isEmpty()
                    ? new QFilter(groupField == null ? "id" : groupField, "=", Long.valueOf(nodeId))
                    : new QFilter(path, "=", longNumber).or(new QFilter(path, "like", longNumber + ".%"));
        }
        reload();
    }
}
