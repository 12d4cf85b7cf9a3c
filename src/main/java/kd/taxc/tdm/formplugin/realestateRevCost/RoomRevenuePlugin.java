/*
 * Controls defaults and selection on the room revenue/cost form. On new data, if the user's
 * permission covers only some organizations, it presets the tax organization from the current
 * organization. registerListener hooks this class into the organization and room pickers.
 * beforeF7Select then limits organizations to the permitted ones and rooms to the chosen
 * organization.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tdm.common.util.PermissionUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Classname RoomRevenuePlugin
 * @Description 房间收入成本-表单
 */
public class RoomRevenuePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillModel billModel = (BillModel) e.getSource();
        // The default below is applied only while this context variable is unset and the form was
        // opened with custom parameters.
        String isChangingMainOrg = (String) billModel.getContextVariable("isChangingMainOrg");
        if (isChangingMainOrg == null) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            if (ObjectUtils.isNotEmpty(params)) {
                HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "tdm_room_revenue", "47156aff000000ac");
                // Users with permission on every organization keep whatever organization the form
                // already holds.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> list = hasPermOrgResult.getHasPermOrgs();
                    Long currentOrgId = RequestContext.get().getOrgId();
                    // The current organization is used only if it is among the permitted ones.
                    // Otherwise the field is cleared so the user must pick a permitted one.
                    if (list.contains(currentOrgId)) {
                        this.getModel().setValue("taxorg", currentOrgId);
                    } else {
                        this.getModel().setValue("taxorg", null);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit taxorgEdit = this.getView().getControl("taxorg");
        // Both pickers share this class as listener, so beforeF7Select branches on the field name.
        taxorgEdit.addBeforeF7SelectListener(this);
        BasedataEdit roomEdit = this.getView().getControl("room");
        roomEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //房间：只能根据所录入的税务组织过滤
        String fieldKey = evt.getProperty().getName();
        if(StringUtils.equals(fieldKey, "room")){
            DynamicObject org = (DynamicObject) getModel().getValue("taxorg");
            //taxorg没有录入的情况下,不允许选择房间
            if (org == null) {
                // Without an organization there is nothing to filter rooms by, so the picker is
                // cancelled with an error.
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入”税务组织“。", "RoomRevenuePlugin_0",
                        "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Rooms are matched on the organization number, not its id.
            QFilter qFilter = new QFilter("taxorg.number", "=" ,org.getString("number"));
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals(fieldKey, "taxorg")) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "tdm_room_revenue", "47156aff000000ac");
            // With all-organization permission the picker is left unfiltered; otherwise only the
            // permitted organization ids are listed.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> list = hasPermOrgResult.getHasPermOrgs();
                QFilter qFilter = new QFilter("id", "in", list);
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }
}
