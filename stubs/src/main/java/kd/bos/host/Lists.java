// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The list pages' part of the host: starting a list (filter columns, tree, columns, data provider,
 * rows) and its operations on the selected rows.
 */
final class Lists {

    private Lists() {
    }

    static void start(ListView view) {
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        MainEntityType entity = view.getEntityType();
        JSONObject tree = entity.getDesign().getJSONObject("tree");
        boolean hasTree = tree != null || "treebasedata".equals(entity.getKind());
        if (hasTree) {
            // the tree exists before the filters are set up, which may narrow it
            CreateTreeListViewEvent create = new CreateTreeListViewEvent(new TreeListView());
            view.fireTree(p -> p.createTreeListView(create));
            view.setTreeListView(create.getView());
            String treeEntity = tree == null ? entity.getName() : tree.getString("entity");
            TreeListModel model = (TreeListModel) view.getTreeListView().getTreeModel();
            model.setTreeEntityId(treeEntity, kd.bos.entity.EntityMetadataCache.getDataEntityType(treeEntity).getCaption());
        }
        FilterContainer container = view.getControl("filtercontainerap");
        FilterContainerInitEvent init = new FilterContainerInitEvent(container, view.getFilterColumns(), new ArrayList<>(), new ArrayList<>());
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(init);
        view.fireList(p -> p.filterContainerInit(initArgs));
        container.fireFilterContainerInit(init);
        if (hasTree) {
            TreeListModel model = (TreeListModel) view.getTreeListView().getTreeModel();
            TreeView treeView = view.getControl("treeview");
            view.fireTree(treeView::addTreeNodeClickListener);
            view.fireTree(p -> p.initializeTree(new EventObject(view)));
            BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(model.getTreeFilter());
            view.fireTree(p -> p.buildTreeListFilter(build));
        }
        List<IListColumn> columns = new ArrayList<>();
        for (String column : view.getColumns()) {
            columns.add(() -> column);
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(columns);
        view.fireList(p -> p.beforeCreateListColumns(columnArgs));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view.getDataProvider());
        view.fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        view.setDataProvider(providerArgs.getListDataProvider());
        view.fire(p -> p.afterCreateNewData(new EventObject(view.getModel())));
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
        if (hasTree) {
            // the tree, then the rows under its focused node
            view.getTreeListView().refresh();
        } else {
            view.reload();
        }
    }

    /** Opens the bill of the list's entity for a new record, as the list's New does. */
    private static void newBill(ListView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(view.getBillFormId());
        parameter.setStatus(OperationStatus.ADDNEW);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(parameter);
        view.fireList(p -> p.beforeShowBill(event));
        Host.showForm(view, parameter);
    }

    /** A list operation on the selected rows. */
    static OperationResult operate(ListView view, String key, OperateOption option, ListSelectedRowCollection selected) {
        switch (view.getEntityType().getOperationType(key)) {
            case "new":
                newBill(view);
                return Host.success();
            case "refresh":
                view.reload();
                return Host.success();
            case "importdata":
                FormShowParameter wizard = new FormShowParameter();
                wizard.setFormId("bos_importstart");
                wizard.setCustomParam("BillFormId", view.getBillFormId());
                Host.showForm(view, wizard);
                return Host.success();
            case "exportlist":
                return export(view, selected);
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
            case "enable":
            case "disable":
                if (selected.isEmpty()) {
                    return Host.failure("请选择要执行的数据。");
                }
                OperationResult result = OperationServiceHelper.executeOperate(key, view.getBillFormId(), selected.getPrimaryKeyValues(), option);
                if ("delete".equals(key)) {
                    view.getBillList().clearSelection();
                }
                view.reload();
                return result;
            default:
                // A custom key runs the operation plug-ins that the design registers for it; another
                // operation (donothing, custom keys) succeeds for the selected rows.
                if (view.getEntityType().getOperationPlugins(key).isEmpty()) {
                    OperationResult done = Host.success();
                    done.getSuccessPkIds().addAll(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
                    return done;
                }
                if (selected.isEmpty()) {
                    return Host.failure("请选择要执行的数据。");
                }
                return OperationServiceHelper.executeOperate(key, view.getBillFormId(), selected.getPrimaryKeyValues(), option);
        }
    }

    /** Exports the selected rows (all rows when none is selected) after the plug-ins' afterQueryOfExport. */
    private static OperationResult export(ListView view, ListSelectedRowCollection selected) {
        List<QFilter> filters = view.getListFilters();
        if (!selected.isEmpty()) {
            filters.add(new QFilter("id", "in", selected.getPrimaryKeyValues()));
        }
        List<String> columns = view.getColumns();
        List<DynamicObject> rows = Query.rows(view.getBillFormId(), "id," + String.join(",", columns), filters.toArray(new QFilter[0]), null, -1);
        for (String column : columns) {
            // a basedata column is exported as the referenced record
            IDataEntityProperty p = view.getEntityType().getProperty(column);
            if (p instanceof BasedataProp && !(p instanceof MulBasedataProp)) {
                rows.forEach(row -> row.putRaw(column, Store.loadReference(((BasedataProp) p).getBaseEntityId(), row.getRaw(column))));
            }
        }
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(rows.toArray(new DynamicObject[0]));
        view.fireList(p -> p.afterQueryOfExport(event));
        // The exported rows only become console lines on Screen here, one header line and then one
        // line per row, rather than the file an export produces on the platform.
        Screen.show("[export] " + view.getBillFormId() + " " + event.getQueryValues().length + " rows");
        for (DynamicObject row : event.getQueryValues()) {
            StringBuilder line = new StringBuilder("  ").append(row.get("id"));
            for (String column : columns) {
                line.append(" | ").append(column).append('=').append(Screen.text(row.get(column)));
            }
            Screen.show(line.toString());
        }
        return Host.success();
    }
}
