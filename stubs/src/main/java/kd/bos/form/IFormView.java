// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

/**
 * A page: its model, controls, show parameter and what it shows a person.
 */
public interface IFormView {

    String getPageId();

    String getFormId();

    String getEntityId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object returnData);

    void setReturnData(Object returnData);

    Object getReturnData();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void refresh();

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void showMessage(String message);

    void showErrMessage(String message, String title);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer showTime);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer showTime);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showFieldTip(FieldTip fieldTip);

    void showUpload(UploadOption option, String callbackId);

    void openUrl(String url);

    void download(String url);
}
