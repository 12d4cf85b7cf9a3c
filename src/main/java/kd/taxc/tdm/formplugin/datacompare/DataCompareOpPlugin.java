/*
 * Button-side entry to data comparison from a comparison form or list. A successful docompare
 * opens the tdm_dc_opform modal with this form's id as formid, and its close callback shows the
 * message that the modal returns. viewcompareresult opens the tdm_dc_result list in a new tab with
 * the same formid, which the result list uses to preset its scheme filter.
 */
package kd.taxc.tdm.formplugin.datacompare;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 数据比对按钮插件
 */
public class DataCompareOpPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        if ("docompare".equalsIgnoreCase(args.getOperateKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("tdm_dc_opform");
            showParameter.setCustomParam("formid", this.getFormId());
            showParameter.setCloseCallBack(new CloseCallBack(this, "docompare"));

            this.getView().showForm(showParameter);

        } else if ("viewcompareresult".equalsIgnoreCase(args.getOperateKey())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("tdm_dc_result");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("formid", this.getFormId());

            this.getView().showForm(showParameter);
        }

    }

    private String getFormId() {
        // When the view is a list, the listed bill form's id is used, so formid names the bill
        // form whether the button sits on the list or on the bill.
        if(this.getView().getFormShowParameter() instanceof ListShowParameter) {
            return ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        }
        return this.getView().getFormShowParameter().getFormId();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        if ("docompare".equalsIgnoreCase(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            // The modal sets return data only after submitting a job, so a plain close shows
            // nothing.
            if (returnData != null) {
               this.getView().showSuccessNotification((String) returnData);
            }
        }
    }

}
