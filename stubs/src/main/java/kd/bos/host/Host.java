// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The form host: opens pages with their plug-ins and fires their events in order (setView,
 * initialize, registerListener, afterCreateNewData or the load by pk, beforeBindData,
 * afterBindData), runs operations, closes pages back to their parents, keeps the open pages.
 */
public final class Host {

    private static final List<FormView> PAGES = new ArrayList<>();
    /** The pages whose card grids show their cards. */
    private static final java.util.Set<FormView> CARD_HOLDERS = new java.util.HashSet<>();
    private static int pageSeq;

    private Host() {
    }

    public static synchronized void reset() {
        PAGES.clear();
        CARD_HOLDERS.clear();
        kd.bos.mutex.impl.DataMutexImpl.releaseAll();
    }

    public static String newPageId() {
        return "page" + (++pageSeq);
    }

    public static FormView top() {
        return PAGES.isEmpty() ? null : PAGES.get(PAGES.size() - 1);
    }

    public static List<FormView> pages() {
        return PAGES;
    }

    public static FormView findPage(String pageId) {
        for (FormView page : PAGES) {
            if (page.getPageId().equals(pageId)) {
                return page;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T instantiate(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    /** Opens a page for the parameter, as a child of the parent (or as a top page). */
    public static FormView showForm(FormView parent, FormShowParameter parameter) {
        parameter.getCustomParams().replaceAll((key, value) -> plain(value));
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return openList((ListShowParameter) parameter, parent);
        }
        String formId = parameter.getFormId();
        if (formId == null || !EntityMetadataCache.exists(formId)) {
            FormView view = new FormView(parameter, null, parent);
            view.setModel(new FormModel(new DynamicObjectType(String.valueOf(formId))));
            announce(view, null);
            PAGES.add(view);
            return view;
        }
        MainEntityType design = EntityMetadataCache.getDataEntityType(formId);
        if ("app".equals(design.getKind())) {
            // An application's home page: its plug-ins learn the application from "appid".
            parameter.setAppId(formId);
            parameter.getCustomParams().putIfAbsent("appid", formId);
        }
        FormView view;
        if ("report".equals(design.getKind())) {
            view = new ReportView(parameter, design, parent);
            view.setModel(new FormModel(design));
        } else if (design.isStored()) {
            parameter = billParameter(parameter);
            view = new BillView(parameter, design, parent);
            view.setModel(new BillModel(design));
        } else {
            view = new FormView(parameter, design, parent);
            view.setModel(new FormModel(design));
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (view.getStatus() == null) {
            view.setStatus(Store.toId(pk) == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            // The page is shown in that status, as its parameter tells the plug-ins.
            parameter.setStatus(view.getStatus());
        }
        announce(view, pk);
        PAGES.add(view);
        for (String pluginClass : design.getPlugins("plugins")) {
            view.addPlugin(instantiate(pluginClass));
        }
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        if (Store.toId(pk) != null && view.getModel() instanceof BillModel) {
            ((BillModel) view.getModel()).load(pk);
            view.fire(p -> p.afterLoadData(new EventObject(view.getModel())));
        } else {
            view.getModel().createNewData();
            groupOfNode(view, parent);
            createdNewData(view);
        }
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
        if (view instanceof ReportView) {
            // A report page sets its default query parameters once it is shown.
            view.fire(p -> {
                if (p instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) p).initDefaultQueryParam(((ReportView) view).getQueryParam());
                }
            });
        }
        for (String grid : design.getCardGrids().keySet()) {
            openCards(view, grid);
        }
        if (String.valueOf(view.getControlKind("billlistap")).startsWith("billlist:")) {
            // the list grid placed on the page shows its rows once the page is shown
            ((BillList) view.getControl("billlistap")).refresh();
        }
        return view;
    }

    /** Shows the cards of a card grid as child pages of the page, kept off the page stack. */
    private static void openCards(FormView view, String grid) {
        for (String cardId : view.getDesign().getCards(grid)) {
            FormShowParameter card = new FormShowParameter();
            card.setFormId(cardId);
            PAGES.remove(showForm(view, card));
        }
        CARD_HOLDERS.add(view);
    }

    /** A new record opened from a list grouped by a tree (the design's "tree") gets the group of the list's current node. */
    private static void groupOfNode(FormView view, FormView parent) {
        if (!(parent instanceof ListView) || ((ListView) parent).getTreeListView() == null) {
            return;
        }
        JSONObject tree = ((ListView) parent).getEntityType().getDesign().getJSONObject("tree");
        String node = String.valueOf(((ListView) parent).getTreeListView().getTreeModel().getCurrentNodeId());
        String field = tree == null ? null : tree.getString("field");
        if (field != null && !TreeListModel.ROOT_ID.equals(node) && view.getModel().getDataEntityType().getProperty(field) != null) {
            view.getModel().getDataEntity().set(field, Long.valueOf(node));
        }
    }

    /** afterCreateNewData: the defaults its plug-ins set are the new data, not changes, so no propertyChanged. */
    private static void createdNewData(FormView view) {
        view.getModel().beginInit();
        try {
            view.fire(p -> p.afterCreateNewData(new EventObject(view.getModel())));
        } finally {
            view.getModel().endInit();
        }
    }

    private static BillShowParameter billParameter(FormShowParameter parameter) {
        if (parameter instanceof BillShowParameter) {
            return (BillShowParameter) parameter;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(parameter.getFormId());
        bill.setCaption(parameter.getCaption());
        bill.setCustomParams(parameter.getCustomParams());
        bill.setOpenStyle(parameter.getOpenStyle());
        bill.setCloseCallBack(parameter.getCloseCallBack());
        bill.setStatus(parameter.getStatus());
        bill.setParentPageId(parameter.getParentPageId());
        bill.setAppId(parameter.getAppId());
        return bill;
    }

    private static void announce(FormView view, Object pk) {
        FormShowParameter parameter = view.getFormShowParameter();
        String target = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? "list " + ((ListShowParameter) parameter).getBillFormId() : view.getFormId();
        Screen.show("[form] opened " + target + (Store.toId(pk) == null ? "" : " pk=" + pk)
                + (parameter.getCustomParams().isEmpty() ? "" : " " + JSON.toJSONString(parameter.getCustomParams(), SerializerFeature.WriteDateUseDateFormat)));
    }

    /** A custom parameter as the opened page reads it: records and lists of records or maps as JSON. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            JSONObject json = new JSONObject(true);
            for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
                Object field = object.get(p.getName());
                // A referenced record goes as its pk, a date as its text; entries go row by row.
                json.put(p.getName(), field instanceof DynamicObject ? ((DynamicObject) field).getPkValue()
                        : field instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(field) : plain(field));
            }
            return json;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof List && !(value instanceof JSONArray)) {
            boolean records = false;
            boolean maps = true;
            for (Object item : (List<?>) value) {
                records |= item instanceof DynamicObject;
                maps &= item instanceof Map;
            }
            if (maps) {
                return JSON.toJSON(value);
            }
            if (records) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.add(plain(item));
                }
                return array;
            }
        }
        return value;
    }

    /** Opens the list page of the parameter's bill form. */
    public static ListView openList(ListShowParameter parameter, FormView parent) {
        MainEntityType entity = EntityMetadataCache.getDataEntityType(parameter.getBillFormId());
        if (parameter.getCaption() == null) {
            parameter.setCaption(entity.getCaption());
        }
        ListView view = new ListView(parameter, entity, parent);
        view.setModel(new FormModel(new DynamicObjectType(String.valueOf(parameter.getFormId()))));
        announce(view, null);
        PAGES.add(view);
        for (String pluginClass : entity.getPlugins("listPlugins")) {
            view.addPlugin(instantiate(pluginClass));
        }
        Lists.start(view);
        return view;
    }

    /** Closes a page (unless a plug-in's beforeClosed cancels) and hands its return data back. */
    public static void close(FormView view) {
        BeforeClosedEvent before = new BeforeClosedEvent(true);
        view.fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Screen.show("[form] " + view.getFormId() + " stays open");
            return;
        }
        PAGES.remove(view);
        Screen.show("[form] closed " + view.getFormId());
        view.fire(p -> p.pageRelease(new EventObject(view)));
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null && view.getParentView() instanceof FormView) {
            FormView parent = (FormView) view.getParentView();
            ClosedCallBackEvent event = new ClosedCallBackEvent(callBack.getActionId(), view.getReturnData());
            for (AbstractFormPlugin plugin : targets(parent, callBack.getPlugin())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** The plug-ins a callback names: the plug-in object, or those of a class name, else all. */
    public static List<AbstractFormPlugin> targets(FormView view, Object plugin) {
        List<AbstractFormPlugin> targets = new ArrayList<>();
        for (AbstractFormPlugin candidate : view.getPlugins()) {
            if (candidate == plugin || plugin instanceof String && candidate.getClass().getName().equals(plugin)) {
                targets.add(candidate);
            }
        }
        return targets.isEmpty() ? new ArrayList<>(view.getPlugins()) : targets;
    }

    /** Answers the page's open message box. */
    public static void answer(FormView view, boolean yes) {
        FormView.Confirm confirm = view.takeConfirm();
        if (confirm == null) {
            Screen.show("[error] no message box is open");
            return;
        }
        MessageBoxResult result = yes ? MessageBoxResult.Yes : confirm.options == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(confirm.listener == null ? null : confirm.listener.getCallBackId(), result, confirm.customValue);
        Object plugin = confirm.listener == null ? null : confirm.listener.getPlugin();
        for (AbstractFormPlugin target : targets(view, plugin)) {
            target.confirmCallBack(event);
        }
    }

    /** Runs an operation of a page: beforeDoOperation (a cancel stops it), the action, afterDoOperation. */
    public static OperationResult operate(FormView view, String key, OperateOption option) {
        FormOperate operate = operation(key, option);
        ListSelectedRowCollection selected = null;
        if (view instanceof ListView) {
            selected = new ListSelectedRowCollection();
            selected.addAll(((ListView) view).getSelectedRows());
            operate.setListSelectedData(selected);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Screen.show("[op] " + key + " cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = view instanceof ListView ? Lists.operate((ListView) view, key, option, before.getListSelectedData()) : act(view, key, option);
        if (result.isSuccess()) {
            Screen.show("[op] " + key + " ok");
        } else {
            List<String> messages = new ArrayList<>();
            if (result.getMessage() != null) {
                messages.add(result.getMessage());
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
            Screen.show("[op] " + key + " failed: " + String.join("; ", messages));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        view.fire(p -> p.afterDoOperation(after));
        return result;
    }

    private static FormOperate operation(String key, OperateOption option) {
        switch (key) {
            case "save":
                return new Save(key, option);
            case "delete":
                return new Delete(key, option);
            case "new":
                return new New(key, option);
            case "importdata":
                return new ImportData(key, option);
            case "newentry":
                return new NewEntry(key, option);
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                return new StatusConvert(key, option);
            default:
                return new Donothing(key, option);
        }
    }

    /** The action of an operation on an edit page or dynamic form. */
    private static OperationResult act(FormView view, String key, OperateOption option) {
        OperationResult result;
        MainEntityType design = view.getDesign();
        boolean stored = design != null && design.isStored();
        List<String> empty = stored && ("save".equals(key) || "submit".equals(key)) ? view.emptyMustInputs() : new ArrayList<>();
        if (!empty.isEmpty()) {
            // the operation's must-input check refuses the record with its validators
            option.setVariableValue(OperationServiceHelper.MUST_INPUT, "请填写“" + String.join("”、“", empty) + "”。");
        }
        switch (key) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
            case "enable":
            case "disable":
                if (!stored) {
                    return success();
                }
                result = OperationServiceHelper.executeOperate(key, design.getName(), new DynamicObject[]{view.getModel().getDataEntity()}, option);
                if (result.isSuccess() && !"delete".equals(key)) {
                    view.getModel().setDataChanged(false);
                    view.setStatus(OperationStatus.EDIT);
                }
                return result;
            case "new":
                view.getModel().createNewData();
                view.setStatus(OperationStatus.ADDNEW);
                createdNewData(view);
                bind(view);
                return success();
            case "copy":
                copy(view);
                return success();
            case "refresh":
                refresh(view);
                return success();
            case "newentry":
                addRow(view, firstEntry(view));
                return success();
            case "deleteentry":
                String entry = firstEntry(view);
                deleteRow(view, entry, view.getModel().getEntryCurrentRowIndex(entry));
                return success();
            case "close":
                close(view);
                return success();
            default:
                // a custom operation does what the plug-ins registered for it do
                if (design != null && !design.getOperationPlugins(key).isEmpty()) {
                    return OperationServiceHelper.executeOperate(key, design.getName(), new DynamicObject[]{view.getModel().getDataEntity()}, option);
                }
                return success();
        }
    }

    public static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    public static OperationResult failure(String message) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.addErrorInfo(new OperateErrorInfo(message, "Error", null));
        return result;
    }

    private static void bind(FormView view) {
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
    }

    /** A new record with the values of the current one, as the copy operation makes it. */
    private static void copy(FormView view) {
        DynamicObject current = view.getModel().getDataEntity();
        Map<String, Object> raw = Store.toRaw(current);
        clearIds(raw);
        DynamicObject copy = Store.fromRaw(current.getDataEntityType(), raw);
        ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setDataEntity(copy);
        view.setStatus(OperationStatus.ADDNEW);
        view.fire(p -> p.afterCopyData(new EventObject(view.getModel())));
        bind(view);
    }

    @SuppressWarnings("unchecked")
    private static void clearIds(Map<String, Object> raw) {
        raw.remove("id");
        for (Object value : raw.values()) {
            if (value instanceof List) {
                for (Object row : (List<?>) value) {
                    if (row instanceof Map) {
                        clearIds((Map<String, Object>) row);
                    }
                }
            }
        }
    }

    /** Reads the page's data again: a stored record from the store, a list's rows, a report's query. */
    public static void refresh(FormView view) {
        if (view instanceof ListView) {
            ((ListView) view).reload();
        } else if (view instanceof ReportView) {
            ((ReportView) view).search();
        } else if (view.getModel() instanceof BillModel && Store.toId(view.getModel().getDataEntity().getPkValue()) != null
                && Store.contains(view.getEntityId(), view.getModel().getDataEntity().getPkValue())) {
            ((BillModel) view.getModel()).load(view.getModel().getDataEntity().getPkValue());
            view.fire(p -> p.afterLoadData(new EventObject(view.getModel())));
            bind(view);
        }
    }

    private static String firstEntry(FormView view) {
        for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        throw new IllegalStateException(view.getFormId() + " has no entry");
    }

    /** Adds a row to an entry as the user does: afterAddRow follows. */
    public static void addRow(FormView view, String entry) {
        int row = view.getModel().createNewEntryRow(entry);
        RowDataEntity data = new RowDataEntity(row, view.getModel().getEntryRowEntity(entry, row));
        AfterAddRowEventArgs event = new AfterAddRowEventArgs(view.getModel().getProperty(entry), new RowDataEntity[]{data}, row);
        view.fire(p -> p.afterAddRow(event));
    }

    /** Deletes an entry row as the user does: beforeDeleteRow (a cancel stops it), then the model's delete. */
    public static void deleteRow(FormView view, String entry, int row) {
        IDataEntityProperty entryProp = view.getModel().getProperty(entry);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, new int[]{row});
        view.fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            Screen.show("[view] " + entry + " row " + row + " stays");
            return;
        }
        // the model tells the page's plug-ins (afterDeleteRow)
        view.getModel().deleteEntryRow(entry, row);
    }

    /** A client-side call of a control method; the card grid's reload reopens the page's cards. */
    public static void clientCall(FormView view, String key, String method, Object[] args) {
        Screen.show("[client] " + key + "." + method + (args == null || args.length == 0 ? "" : " " + JSON.toJSONString(args)));
        if ("trigger".equals(method) && CARD_HOLDERS.contains(view) && !view.getDesign().getCards(key).isEmpty()) {
            openCards(view, key);
        }
    }

    /** Runs a schedule task to its end with JSON-carried parameters, as a job does. */
    public static kd.bos.schedule.api.TaskInfo runTask(String className, Map<String, Object> params) {
        kd.bos.schedule.executor.AbstractTask task = instantiate(className);
        Map<String, Object> carried = params == null ? new java.util.HashMap<>() : JSON.parseObject(JSON.toJSONString(params));
        kd.bos.schedule.api.TaskInfo info = new kd.bos.schedule.api.TaskInfo();
        info.setId(newPageId());
        try {
            task.execute(kd.bos.context.RequestContext.get(), carried);
        } catch (Exception e) {
            Screen.show("[task] failed: " + e.getMessage());
        }
        info.setProgress(100);
        info.setTaskEnd(true);
        info.setData(task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
        if (task.getCustomData() != null) {
            Screen.show("[task] result " + info.getData());
        }
        return info;
    }
}
