/*
 * Drives the dialog that auto-generates asset tax cards. The org field is prefilled from the
 * caller's orgid parameter. The OK button dispatches an AutoGenerateTask job for the chosen org,
 * with a progress title. When the job's view closes with data, the dialog hands that data to its
 * parent and closes. The callback id "generate" links the dispatch in click to the check in
 * closedCallBack, so the two must change together.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardTaskUtils;
import kd.taxc.tdm.business.depreciation.task.AutoGenerateTask;
import kd.taxc.tdm.common.util.ObjectUtils;

/**
 * 自动生成资产税务卡片 (tdm_generate_assettaxcard): generates the cards of the chosen accounting org
 * as a job, and closes with the job's {"taskinfo": ...} for the card list.
 */
public class GenerateAssetTaxCardPlugin extends AbstractFormPlugin {

    private static final String ORG = "org";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, yet click still checks the key of the source control before
        // acting.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long orgId = ObjectUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgid"));
        // When no usable orgid arrives, the org field keeps its initial value and the user must
        // pick an org.
        if (orgId != null) {
            this.getModel().setValue(ORG, orgId);
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // The org field holds a DynamicObject; an empty field stops here with an error
        // notification, before any job is dispatched.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择核算组织。", "GenerateAssetTaxCardPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("method", "generate");
        params.put("orgid", org.getPkValue());
        // The CloseCallBack with action id "generate" makes the closing of the dispatched view
        // reach closedCallBack below.
        AssetTaxCardTaskUtils.dispatch(this.getView(), AutoGenerateTask.class.getName(), params,
            ResManager.loadKDString("资产税务卡片自动生成任务进度", "GenerateAssetTaxCardPlugin_1", "taxc-tdm-formplugin", new Object[0]),
            new CloseCallBack(this, "generate"), false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A close with no return data, or with another action id, leaves this dialog open.
        if ("generate".equals(evt.getActionId()) && evt.getReturnData() != null) {
            this.getView().returnDataToParent(evt.getReturnData());
            this.getView().close();
        }
    }
}
