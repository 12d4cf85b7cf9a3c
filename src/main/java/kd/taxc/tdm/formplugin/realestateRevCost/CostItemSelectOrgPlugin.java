/*
 * Lets the user pick target organizations in a modal form, then runs the costitemcopyto operation
 * from the source org to all of them. The source org arrives as the srcOrgId custom parameter, set
 * by the cost item list. OK collects the chosen org ids and joins them into destOrgId. It invokes
 * the operation, returns isSuccess and didCopyTo to the parent and closes. Cancel closes with no
 * data. The org picker shows only enabled orgs the user has permission for, unless that permission
 * covers every org.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.PermissionUtils;

/**
 *分配组织
 */
public class CostItemSelectOrgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BTN_OK = "btnok";

    private static final String BTN_CANCEL = "btncancel";

    private static final String F7_ORGFIELD = "orgfield";

    private static final String OPERATEPANEL = "operatepanel";

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        // OK and Cancel are matched without regard to case in click, and the orgfield hook lets
        // beforeF7Select narrow the list of orgs.
        addClickListeners(new String[] {BTN_OK,BTN_CANCEL});
        //绑定事件
        BasedataEdit org = (BasedataEdit)this.getControl(F7_ORGFIELD);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            //获取被选中的组织，调用复制到操作，返回成功状态
            doCopyTo();
        } else if (BTN_CANCEL.equalsIgnoreCase(key)) {
            this.getView().close();
        }
    }


    private void doCopyTo() {
        Map<String, Object> returnData = new HashMap<>();
        MulBasedataDynamicObjectCollection selectOrgDatas = (MulBasedataDynamicObjectCollection)this.getModel().getValue(F7_ORGFIELD);
        // With no org chosen the form stays open and the parent receives nothing.
        if(selectOrgDatas == null || selectOrgDatas.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "CostItemSelectOrgPlugin_0", "taxc-tdm-formplugin", new Object[]{}));
            return;
        }
        //获取选择的组织ID集合
        List<Long> orgIdList = new ArrayList<>();
        orgIdList = selectOrgDatas.stream().map(orgdata -> {
            // Each entry of the multi-select field wraps the chosen org in fbasedataid, and that
            // org's id is the one collected.
            DynamicObject org = (DynamicObject)orgdata.get("fbasedataid");
            return org.getLong("id");
        }).collect(Collectors.toList());
        // Kept as the string the cost item list passed in and handed to the operation unchanged.
        String srcOrgId = (String) this.getView().getFormShowParameter().getCustomParam("srcOrgId");
        //调用复制
        OperateOption option = OperateOption.create();
        option.setVariableValue("srcOrgId", srcOrgId);
        StringBuilder sb = new StringBuilder();
        // Example: orgs 101, 102 and 103 give destOrgId "101,102,103"; a single org gives just its
        // id.
        for(int i = 0;i<orgIdList.size();i++){
            if(i == 0){
                sb.append(orgIdList.get(i));
            } else {
                sb.append(",").append(orgIdList.get(i));
            }
        }

        option.setVariableValue("destOrgId", sb.toString());
        // The form closes after the call whether or not it succeeded, and the parent reads
        // isSuccess to decide on its success tip.
        OperationResult result = this.getView().invokeOperation("costitemcopyto", option);
        returnData.put("isSuccess", result.isSuccess());
        returnData.put("didCopyTo", true);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the orgfield picker is narrowed; other F7 fields are left as they are by this
        // plugin.
        if(event.getProperty().getName().equals(F7_ORGFIELD)){
            ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
            //有权组织过滤
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView().getParentView(),"47156aff000000ac");
            // When there is no result, or the user holds permission for all orgs, no filter is
            // added here.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                // 组织过滤条件
                QFilter idsFilter = new QFilter("id", "in", orgList);
                // 启用状态过滤条件
                QFilter statusFilter = new QFilter("enable", "=", "1");
                // The org and enable conditions are combined into one filter that is set on the
                // picker list.
                formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
            }
        }
    }

}
