// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Controls;
import kd.bos.host.Host;
import kd.bos.host.ModelListener;
import kd.bos.host.Screen;
import kd.bos.upload.UploadOption;

/**
 * A page: the form's design, its model, its plug-ins and controls. What it would show a person goes
 * to the Screen.
 */
public class FormView implements IFormView, ModelListener {

    protected final FormShowParameter showParameter;
    protected final MainEntityType design;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final PageCache pageCache = new PageCache();
    protected final IFormView parent;
    protected final String pageId;
    protected OperationStatus status;
    protected Object returnData;
    protected Confirm confirm;

    /** A message box waiting for its answer. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    public FormView(FormShowParameter showParameter, MainEntityType design, IFormView parent) {
        this.showParameter = showParameter;
        this.design = design;
        this.parent = parent;
        this.pageId = Host.newPageId();
        this.status = showParameter.getStatus();
        showParameter.setPageId(pageId);
    }

    public MainEntityType getDesign() {
        return design;
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
        model.setListener(this);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Fires an event on every plug-in of the page, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.beforePropertyChanged(args));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        fire(p -> p.afterDeleteRow(args));
    }

    public Confirm takeConfirm() {
        Confirm pending = confirm;
        confirm = null;
        return pending;
    }

    public Confirm getConfirm() {
        return confirm;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return design == null ? getFormId() : design.getName();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = Controls.create(this, key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The captions of the fields that a plug-in made must-input and that are empty. */
    public List<String> emptyMustInputs() {
        List<String> empty = new ArrayList<>();
        for (Control control : controls.values()) {
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                Object value = model.getValue(control.getKey());
                if (value == null || "".equals(value) || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()) {
                    empty.add(model.getProperty(control.getKey()).getDisplayName().getLocaleValue());
                }
            }
        }
        return empty;
    }

    /** The control kind a key has on this page: the design's "controls", else its field's type. */
    public String getControlKind(String key) {
        String kind = design == null ? null : design.getControlKind(key);
        if (kind != null) {
            return kind;
        }
        IDataEntityProperty property = null;
        if (model != null) {
            try {
                property = model.getProperty(key);
            } catch (RuntimeException e) {
                property = null;
            }
        }
        return Controls.kindOf(key, property);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IDataModel.class) {
            return (T) model;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, method, args) -> Host.clientCall(this, key, method, args);
        }
        return null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.findPage(pageId);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.showForm(this, parameter);
    }

    @Override
    public void close() {
        Host.close(this);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /**
     * Does nothing in this stub, as do the two overloads below, unlike the platform, where
     * updateView sends the page's, one field's or one row's current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void refresh() {
        Host.refresh(this);
    }

    /**
     * Does nothing in this stub; on the platform it sends the client actions queued on the given
     * view, such as a parent page's updates made from a child page.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            Screen.show("[view] " + key + " visible=" + visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            Screen.show("[view] " + key + " enable=" + enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            Screen.show("[view] " + key + "[" + row + "] enable=" + enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Screen.show("[view] " + key + " metadata=" + metadata);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Host.operate(this, operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Host.operate(this, operateKey, option == null ? OperateOption.create() : option);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
            Screen.show("[success] " + (title != null ? title : result.getMessage() != null ? result.getMessage() : "操作成功"));
            return;
        }
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            Screen.show("[error] " + result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Screen.show("[error] " + info.getMessage());
        }
    }

    @Override
    public void showMessage(String message) {
        Screen.show("[message] " + message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        Screen.show("[error] " + (title == null || title.isEmpty() ? "" : title + ": ") + message);
    }

    @Override
    public void showTipNotification(String message) {
        Screen.show("[tip] " + message);
    }

    /**
     * showTime is ignored in this stub; the platform keeps the tip on screen for that time.
     */
    @Override
    public void showTipNotification(String message, Integer showTime) {
        Screen.show("[tip] " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Screen.show("[error] " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Screen.show("[success] " + message);
    }

    /**
     * showTime is ignored here too, whereas the platform uses it as how long the notification
     * stays.
     */
    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        Screen.show("[success] " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null, null);
    }

    /**
     * buttonNames is passed on but never shown in this stub, while the platform uses it to caption
     * the message box's buttons.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirm = new Confirm(message, options, listener, customValue);
        Screen.show("[confirm] " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        Screen.show("[fieldtip] " + fieldTip);
    }

    @Override
    public void showUpload(UploadOption option, String callbackId) {
        Screen.show("[upload] " + callbackId + " " + option);
    }

    @Override
    public void openUrl(String url) {
        Screen.show("[url] " + url);
    }

    @Override
    public void download(String url) {
        Screen.show("[download] " + url);
    }
}
