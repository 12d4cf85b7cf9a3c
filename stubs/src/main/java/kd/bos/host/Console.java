// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

/**
 * The start: a console that stands in for the platform's user interface. It reads commands, one a
 * line, from the file named as its argument or from standard input, and prints after each what
 * the platform would show. See the README for the commands.
 */
public final class Console {

    private static final Map<String, Object> PARAMS = new LinkedHashMap<>();

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Reader reader = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        try (BufferedReader lines = new BufferedReader(reader)) {
            String line;
            while ((line = lines.readLine()) != null) {
                String command = line.trim();
                if (command.isEmpty() || command.startsWith("#")) {
                    if (command.startsWith("#")) {
                        System.out.println(command);
                    }
                    continue;
                }
                System.out.println("> " + command);
                for (String shown : execute(command)) {
                    System.out.println(shown);
                }
            }
        }
    }

    /** Runs one command and returns what the platform showed. */
    public static List<String> execute(String command) {
        Screen.take();
        try {
            run(split(command));
        } catch (KDBizException e) {
            // a broken business rule: the platform shows its message and the request stops
            Screen.show("[error] " + e.getMessage());
        } catch (RuntimeException e) {
            Screen.show("[exception] " + e);
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            if (cause != e) {
                Screen.show("[exception] caused by " + cause);
            }
        }
        return Screen.take();
    }

    /** Splits a command into words; the rest of the line after a JSON start stays one word. */
    private static List<String> split(String command) {
        List<String> words = new ArrayList<>();
        String rest = command.trim();
        while (!rest.isEmpty()) {
            if (rest.startsWith("{") || rest.startsWith("[") || rest.startsWith("\"")) {
                words.add(rest);
                break;
            }
            int space = rest.indexOf(' ');
            words.add(space < 0 ? rest : rest.substring(0, space));
            rest = space < 0 ? "" : rest.substring(space + 1).trim();
        }
        return words;
    }

    private static FormView top() {
        FormView top = Host.top();
        if (top == null) {
            throw new IllegalStateException("no page is open");
        }
        return top;
    }

    private static String arg(List<String> words, int index) {
        return words.size() > index ? words.get(index) : null;
    }

    private static int row(List<String> words, int index) {
        return words.size() > index ? Integer.parseInt(words.get(index)) : -1;
    }

    private static void run(List<String> words) {
        String verb = words.get(0);
        switch (verb) {
            case "load":
                load(words.get(1));
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(words.get(1)));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(words.get(1)));
                break;
            case "param":
                PARAMS.put(words.get(1), value(words.size() > 2 ? words.get(2) : null));
                break;
            case "open":
                open(words.get(1), arg(words, 2));
                break;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(words.get(1));
                list.setCustomParams(new LinkedHashMap<>(PARAMS));
                PARAMS.clear();
                Host.showForm(null, list);
                break;
            case "set":
                set(words.get(1), words.size() > 2 ? words.get(2) : null, row(words, 3));
                break;
            case "addrow":
                Host.addRow(top(), words.get(1));
                break;
            case "delrow":
                Host.deleteRow(top(), words.get(1), Integer.parseInt(words.get(2)));
                break;
            case "row":
                row(top(), words.get(1), Integer.parseInt(words.get(2)));
                break;
            case "click":
                click(top(), words.get(1));
                break;
            case "op":
                top().invokeOperation(words.get(1));
                break;
            case "f7":
                f7(top(), words.get(1), row(words, 2));
                break;
            case "select":
                select(top(), words.subList(1, words.size()));
                break;
            case "link":
                link(top(), words.get(1), Math.max(row(words, 2), 0));
                break;
            case "node":
                node(top(), words.get(1));
                break;
            case "event":
                CustomEventArgs event = new CustomEventArgs(words.get(1));
                top().fire(p -> p.customEvent(event));
                break;
            case "check":
                ((TreeView) top().getControl(words.get(1))).userCheck(words.get(2), !"off".equals(arg(words, 3)));
                break;
            case "confirm":
                Host.answer(top(), "yes".equalsIgnoreCase(words.get(1)) || "ok".equalsIgnoreCase(words.get(1)));
                break;
            case "tab":
                Tab tab = top().getControl(words.get(1));
                tab.fireTabSelected(new TabSelectEvent(tab, words.get(2)));
                break;
            case "filter":
                filter(top().getControl(words.get(1)), words.subList(2, words.size()));
                break;
            case "close":
                close(top(), arg(words, 1));
                break;
            case "search":
                search(top(), arg(words, 1), arg(words, 2));
                break;
            case "upload":
                upload(top(), words.get(1), words.subList(2, words.size()));
                break;
            case "import":
                Importer.run(words.get(1), Importer.rows(read(words.get(2))), options(read(words.get(2))));
                break;
            case "task":
                Map<String, Object> params = words.size() > 2 ? JSON.parseObject(words.get(2)) : new LinkedHashMap<>();
                Host.runTask(words.get(1), params);
                break;
            case "show":
                show(top());
                break;
            case "db":
                db(words.get(1));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    private static Object read(String file) {
        try {
            return JSON.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    private static Map<String, Object> options(Object json) {
        return json instanceof JSONObject && ((JSONObject) json).getJSONObject("option") != null
                ? ((JSONObject) json).getJSONObject("option") : new LinkedHashMap<>();
    }

    /** A command value: JSON where it reads as JSON, else the text. */
    private static Object value(String text) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        if (text.startsWith("{") || text.startsWith("[") || text.startsWith("\"")) {
            return JSON.parse(text, Feature.OrderedField);
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        return text;
    }

    /** Seeds the store from {"<entityId>": [ {"id": 1, "field": value, ...} ]}. */
    @SuppressWarnings("unchecked")
    public static void load(String file) {
        JSONObject data = (JSONObject) read(file);
        for (String entityId : data.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
            JSONArray rows = data.getJSONArray(entityId);
            for (int i = 0; i < rows.size(); i++) {
                Store.save(record(type, rows.getJSONObject(i)));
            }
            Screen.show("[load] " + entityId + " " + rows.size() + " rows");
        }
    }

    private static DynamicObject record(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, JSONObject row) {
        DynamicObject record = new DynamicObject(type);
        for (String field : row.keySet()) {
            IDataEntityProperty p = type.getProperty(field);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field);
                JSONArray items = row.getJSONArray(field);
                for (int i = 0; i < items.size(); i++) {
                    rows.add(record(((EntryProp) p).getItemType(), items.getJSONObject(i)));
                }
            } else {
                record.set(field, row.get(field));
            }
        }
        return record;
    }

    private static void open(String formId, String pk) {
        MainEntityType design = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter parameter;
        if (design.isStored()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pk == null ? null : Long.valueOf(pk));
            parameter = bill;
        } else if ("report".equals(design.getKind())) {
            parameter = new ReportShowParameter();
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.setCustomParams(new LinkedHashMap<>(PARAMS));
        PARAMS.clear();
        Host.showForm(null, parameter);
    }

    private static void set(String field, String text, int row) {
        FormView view = top();
        Object value = value(text);
        IDataEntityProperty p = view.getModel().getProperty(field);
        if (p instanceof MulBasedataProp && value instanceof String) {
            value = Arrays.asList(((String) value).split(","));
        }
        view.getModel().setValue(field, value, row);
        if (p instanceof BasedataProp && !(p instanceof MulBasedataProp) && value != null) {
            Control control = view.getControl(field);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).fireAfterF7Select(new AfterF7SelectEvent(control, new ListSelectedRow(value)));
            }
        }
    }

    /** Focuses an entry row as the user does: the grid's select-rows listeners learn the old and new row. */
    private static void row(FormView view, String entry, int row) {
        int old = view.getModel().getEntryCurrentRowIndex(entry);
        EntryGrid grid = view.getControl(entry);
        grid.selectRows(row);
        if (old != row) {
            grid.selectRowsChanged(Arrays.asList(row), old < 0 ? null : Arrays.asList(old));
        }
    }

    /** Replaces the conditions of a filter grid by one "field compare value" (values of "in" split at ","), or clears them. */
    private static void filter(FilterGrid grid, List<String> words) {
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        condition.getFilterRow().clear();
        if (!words.isEmpty()) {
            boolean column = grid.getFilterColumns().stream().anyMatch(c -> words.get(0).equals(c.get("fieldName")));
            if (!column) {
                throw new IllegalArgumentException(words.get(0) + " is not a column of the filter grid");
            }
            List<Object> values = new ArrayList<>();
            if (words.size() > 2) {
                values.addAll(Arrays.asList(words.get(2).split(",")));
            }
            condition.getFilterRow().add(new SimpleFilterRow(words.get(0), words.get(1), values));
        }
        grid.SetValue(condition);
    }

    /** A click: the control's click listeners, a tree toolbar button of a tree list, or else a toolbar item click on the page's plug-ins. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        if (control.hasClickListeners()) {
            control.fireClick();
            return;
        }
        if (view instanceof ListView && ((ListView) view).getTreeListView() != null && key.matches("btn(new|edit|del)")) {
            ((ListView) view).fireTree(p -> p.treeToolbarClick(new EventObject(control)));
            return;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, key);
        view.fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(control, key);
        view.fire(p -> p.itemClick(click));
    }

    /** Starts a field's picker: beforeF7Select, then the filter it ends with and the rows it offers. */
    private static void f7(FormView view, String field, int row) {
        if (view instanceof ListView) {
            SetFilterEvent event = new SetFilterEvent(view.getControl("filtercontainerap"), field, new ArrayList<>());
            ((ListView) view).fireList(p -> p.filterColumnSetFilter(event));
            BeforeFilterF7SelectEvent before = new BeforeFilterF7SelectEvent(view.getControl("filtercontainerap"), field, null, event.getQFilters());
            ((ListView) view).fireList(p -> p.filterContainerBeforeF7Select(before));
            List<QFilter> filters = new ArrayList<>(event.getQFilters());
            filters.addAll(event.getCustomQFilters());
            filters.addAll(before.getCustomQFilters());
            Screen.show("[f7] " + field + " filter: " + describe(filters));
            return;
        }
        Control control = view.getControl(field.split(":")[0]);
        if (control instanceof FilterGrid) {
            // "<grid>:<column>": the picker of a basedata column of the grid's entity
            String column = arg(Arrays.asList(field.split(":")), 1);
            String entity = ((FilterGrid) control).getEntityNumber();
            IDataEntityProperty columnProp = entity == null || column == null ? null : EntityMetadataCache.getDataEntityType(entity).getProperty(column);
            String refEntity = columnProp instanceof BasedataProp ? ((BasedataProp) columnProp).getBaseEntityId() : null;
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(control, column, refEntity, new ArrayList<>());
            ((FilterGrid) control).fireBeforeF7Select(event);
            List<QFilter> filters = new ArrayList<>(event.getQfilters());
            filters.addAll(event.getCustomQFilters());
            Screen.show("[f7] " + field + " filter: " + describe(filters));
            return;
        }
        IDataEntityProperty p = view.getModel().getProperty(field);
        String baseEntity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getBaseEntityId();
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(((EntryProp) view.getModel().getProperty(entryOf(view, field))).getName(), row);
        }
        if (p instanceof ItemClassProp) {
            // the entity that the row's type field names
            Object type = view.getModel().getValue(((ItemClassProp) p).getTypePropName(), row);
            baseEntity = String.valueOf(type instanceof DynamicObject ? ((DynamicObject) type).getPkValue() : type);
        }
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(baseEntity);
        picker.setLookUp(true);
        picker.setMultiSelect(p instanceof MulBasedataProp);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, p, picker);
        ((BasedataEdit) control).fireBeforeF7Select(event);
        if (event.isCancel()) {
            Screen.show("[f7] " + field + " cancelled");
            return;
        }
        picker.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        // the picker is a list of the entity, with the list plug-ins of its design
        ListView list = (ListView) Host.showForm(view, picker);
        Host.pages().remove(list);
        List<QFilter> filters = list.getListFilters();
        Screen.show("[f7] " + field + " filter: " + describe(filters));
        List<String> offered = new ArrayList<>();
        for (DynamicObject record : Query.records(baseEntity, filters.toArray(new QFilter[0]))) {
            offered.add(record.getPkValue() + (record.containsProperty("number") ? " " + record.getString("number") : ""));
        }
        Screen.show("[f7] " + field + " offers " + offered.size() + ": " + String.join(", ", offered));
    }

    private static String entryOf(FormView view, String field) {
        for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException(field + " is not an entry field");
    }

    private static String describe(List<QFilter> filters) {
        List<String> parts = new ArrayList<>();
        for (QFilter filter : filters) {
            parts.add(filters.size() > 1 && !filter.getNests().isEmpty() ? "(" + filter + ")" : filter.toString());
        }
        return parts.isEmpty() ? "(none)" : String.join(" and ", parts);
    }

    /** Selects rows of a list, or of the list grid (billlistap) on a page. */
    private static void select(FormView view, List<String> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        BillList billList = view.getControl("billlistap");
        for (String pk : pks) {
            if (billList.getShownPks() != null && !billList.getShownPks().contains(pk)) {
                throw new IllegalArgumentException(pk + " is not a row of the list billlistap");
            }
            rows.add(view instanceof ListView ? ((ListView) view).selectedRow(Long.valueOf(pk)) : new ListSelectedRow(Long.valueOf(pk)));
        }
        billList.setSelectedRows(rows);
        Screen.show("[list] selected " + String.join(", ", pks));
    }

    /** Clicks a hyperlink cell: of a list row (opens the bill unless cancelled), a report row or an entry row. */
    private static void link(FormView view, String field, int row) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            BillList billList = list.getBillList();
            Object pk = list.getRows().get(row).get("id");
            ListSelectedRow selected = list.selectedRow(pk);
            billList.setCurrentSelectedRowInfo(selected);
            BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(billList, field, row, selected);
            HyperLinkClickArgs args = new HyperLinkClickArgs(event);
            list.fireList(p -> p.billListHyperLinkClick(args));
            billList.fireHyperLinkClick(event);
            if (!args.isCancel()) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(list.getBillFormId());
                bill.setPkId(pk);
                bill.setStatus(kd.bos.bill.OperationStatus.VIEW);
                Host.showForm(view, bill);
            }
        } else if (view instanceof ReportView) {
            ReportList reportList = view.getControl("reportlistap");
            reportList.fireHyperLinkClick(new HyperLinkClickEvent(reportList, field, row));
        } else if (!isField(view, field) && view.getDesign() != null && "billlist".equals(String.valueOf(view.getDesign().getControlKind("billlistap")).split(":")[0])) {
            // a hyperlink of the page's list grid, on its current row
            BillList billList = view.getControl("billlistap");
            billList.fireHyperLinkClick(new HyperLinkClickEvent(billList, field, row));
        } else {
            EntryGrid grid = view.getControl(entryOf(view, field));
            grid.fireHyperLinkClick(new HyperLinkClickEvent(grid, field, row));
        }
    }

    /** Clicks a node of the list's tree, of the page's tree view, or a menu of an application's home page. */
    private static void node(FormView page, String nodeId) {
        if (!(page instanceof ListView)) {
            if (page.getPlugins().stream().anyMatch(p -> p instanceof BizAppHomePlugin)) {
                TreeNodeEvent menuClick = new TreeNodeEvent(page, null, nodeId);
                page.fire(p -> {
                    if (p instanceof BizAppHomePlugin) {
                        ((BizAppHomePlugin) p).treeMenuClick(menuClick);
                    }
                });
                return;
            }
            // the tree of a page: the control its design names a tree view
            TreeView tree = page.getControl(treeKey(page));
            kd.bos.entity.tree.TreeNode node = tree.getNodes().stream().map(n -> n.getTreeNode(nodeId, 50)).filter(n -> n != null).findFirst().orElse(null);
            tree.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
            return;
        }
        ListView view = (ListView) page;
        TreeListModel model = (TreeListModel) view.getTreeListView().getTreeModel();
        kd.bos.entity.tree.TreeNode node = model.getRoot().getTreeNode(nodeId, 50);
        TreeView treeView = view.getControl("treeview");
        treeView.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** Closes the top page; a JSON argument is its return data, a picker list returns its selection. */
    private static void close(FormView view, String json) {
        if (json != null) {
            view.returnDataToParent(value(json));
        } else if (view instanceof ListView && view.getReturnData() == null && !((ListView) view).getSelectedRows().isEmpty()) {
            view.returnDataToParent(((ListView) view).getSelectedRows());
        }
        view.close();
    }

    /** A report's query, or a list's search by one field's value (no value clears the search). */
    private static void search(FormView view, String field, String text) {
        if (view instanceof ReportView) {
            ((ReportView) view).search();
            return;
        }
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        Object value = value(text);
        // A JSON array searches for several values at once.
        List<Object> chosen = value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>(Arrays.asList(value));
        if (!(view instanceof ListView)) {
            // the filter panel of a page
            if (field != null) {
                values.put("customfilter", searchEntry(field, chosen));
            }
            FilterContainer container = view.getControl("filtercontainerap");
            container.fireSearchClick(new SearchClickEvent(container, values));
            return;
        }
        ListView list = (ListView) view;
        list.getSearchValues().clear();
        if (field != null) {
            list.getSearchValues().put(field, chosen);
            values.put("customfilter", searchEntry(field, chosen));
        }
        FilterContainer container = list.getControl("filtercontainerap");
        SearchClickEvent event = new SearchClickEvent(container, values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(event);
        list.fireList(p -> p.filterContainerSearchClick(args));
        container.fireSearchClick(event);
        list.reload();
        list.fireList(p -> p.filterContainerAfterSearchClick(args));
    }

    private static boolean isField(FormView view, String field) {
        try {
            return view.getModel().getProperty(field) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static List<Map<String, List<Object>>> searchEntry(String field, List<Object> values) {
        Map<String, List<Object>> entry = new LinkedHashMap<>();
        entry.put("FieldName", new ArrayList<>(Arrays.asList(field)));
        entry.put("Value", new ArrayList<>(values));
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        custom.add(entry);
        return custom;
    }

    private static String treeKey(FormView view) {
        JSONObject controls = view.getDesign() == null ? null : view.getDesign().getDesign().getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                if ("treeview".equals(controls.getString(key))) {
                    return key;
                }
            }
        }
        return "treeview";
    }

    /**
     * Uploads local files, as a person picks them in the upload dialog: into the file service, then
     * into an attachment field (as bd_attachment rows), or else to the upload event of the control.
     */
    private static void upload(FormView view, String key, List<String> files) {
        List<Object> urls = new ArrayList<>();
        for (String file : files) {
            byte[] content;
            try {
                content = Files.readAllBytes(Paths.get(file));
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read " + file, e);
            }
            String name = Paths.get(file).getFileName().toString();
            String url = FileServiceFactory.getAttachmentFileService().upload(name, content);
            Map<String, Object> uploaded = new LinkedHashMap<>();
            uploaded.put("url", url);
            uploaded.put("name", name);
            uploaded.put("uid", url);
            urls.add(uploaded);
            Screen.show("[upload] " + name + " " + url);
        }
        IDataEntityProperty p = view.getModel().getDataEntityType().getProperty(key);
        if (p instanceof AttachmentProp) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) view.getModel().getValue(key)) {
                ids.add(row.get("fbasedataid_id"));
            }
            for (Object uploaded : urls) {
                DynamicObject attachment = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_attachment"));
                attachment.set("name", ((Map<?, ?>) uploaded).get("name"));
                attachment.set("url", ((Map<?, ?>) uploaded).get("url"));
                ids.add(Store.save(attachment).getPkValue());
            }
            view.getModel().setValue(key, ids);
            return;
        }
        Image image = view.getControl(key);
        image.fireUpload(new UploadEvent(image, urls.toArray()));
    }

    private static void show(FormView view) {
        if (view instanceof ListView) {
            ((ListView) view).reload();
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        Screen.show("[page] " + view.getFormId() + (Store.toId(data.getPkValue()) == null ? "" : " id=" + data.getPkValue()));
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                Screen.show("  " + p.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    Screen.show("    [" + i + "] " + describe(rows.get(i)));
                }
            } else if (!"id".equals(p.getName()) && !p.getName().startsWith("creat") && !p.getName().startsWith("modif")) {
                Screen.show("  " + p.getName() + " = " + Screen.text(data.get(p.getName())));
            }
        }
    }

    private static String describe(DynamicObject row) {
        List<String> values = new ArrayList<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                values.add(p.getName() + "=" + Screen.text(row.get(p.getName())));
            }
        }
        return String.join(" ", values);
    }

    private static void db(String entityId) {
        List<DynamicObject> records = Store.loadAll(entityId);
        Screen.show("[db] " + entityId + " " + records.size() + " rows");
        for (DynamicObject record : records) {
            Screen.show("  " + describe(record));
            for (IDataEntityProperty p : record.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp) {
                    for (DynamicObject row : record.getDynamicObjectCollection(p.getName())) {
                        Screen.show("    " + p.getName() + ": " + describe(row));
                    }
                }
            }
        }
    }
}
