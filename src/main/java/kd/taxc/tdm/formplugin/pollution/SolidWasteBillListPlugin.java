/*
 * Drives the list view of solid-waste information records. When the list is opened with an "orgid"
 * parameter, it presets the organization and month filters from that organization and the
 * skssqq/skssqz range. It checks per-organization permission before the "edittemporary" and
 * "batchnew" toolbar actions run. It can open the batch-add page, a record in edit mode or the
 * attachment dialog. Those three forms share the ADD_DIALOG_CLOSE callback id, so closing any of
 * them refreshes the "billlistap" list in closedCallBack. A custom data provider writes each
 * loaded row's attachment count into "maindataid".
 */
package kd.taxc.tdm.formplugin.pollution;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tdm.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 固体废物信息采集表列表插件(tdm_solid_waste_info)
 *
 */
public class SolidWasteBillListPlugin extends AbstractListPlugin {

    /**
     * Action id shared by the close callbacks of the batch-add form, the bill form and the
     * attachment dialog; closedCallBack matches on it to refresh the list.
     */
    private static final String ADD_DIALOG_CLOSE = "add_dialog_close";
    /**
     * 当前表单名称
     */
    private static final String TDM_SOILD_WASTE_INFO = "tdm_solid_waste_info";
    /**
     * 批量新增页面标识
     */
    private static final String SOLID_WASTE_ADD = "tcret_solid_waste_add";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click listening for the "edittemporary" key, whose work is done entirely in
        // beforeItemClick.
        this.addItemClickListeners("edittemporary");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Filters are preset only when an "orgid" custom parameter was passed; without it both
        // filters keep their defaults, even if skssqq and skssqz were supplied.
        Object org = customParams.get("orgid");
        if (org != null) {
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumnList) {
                // The org column gets the org as a string, and only if it is a CommonFilterColumn;
                // the month column gets the two-value range [skssqq, skssqz], either of which is
                // null if not supplied.
                if (filterColumn.getFieldName().equals("org.id") && filterColumn instanceof CommonFilterColumn) {
                    filterColumn.setDefaultValue(org.toString());
                } else if (filterColumn.getFieldName().equals("month")) {
                    filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"), customParams.get("skssqz")});
                }
            }
        }
    }

    /**
     * Reached for "batchnew" only after beforeItemClick has let the add-permission check pass;
     * opens the batch-add form in a new main tab with status "batchnew".
     */
    public void itemClick(ItemClickEvent evt) {
        if ("batchnew".equals(evt.getItemKey())) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(SOLID_WASTE_ADD);
            customParams.put("status", "batchnew");
            ControlFilter controlFilter = this.getControlFilters().getFilters().get("org.id");
            //获取所选组织ID
            if (controlFilter != null) {
                // Takes the first non-empty value of the current org filter as "orgid", e.g.
                // filter values ["", "1001"] give orgid "1001"; if the filter is absent or every
                // value is empty, no orgid is passed.
                Optional<Object> first = controlFilter.getValue().stream().filter(s -> StringUtil.isNotEmpty(s.toString())).findFirst();
                if (first.isPresent()) {
                    customParams.put("orgid", first.get());
                }
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DIALOG_CLOSE);
            param.setCloseCallBack(closeCallBack);
            param.setCustomParams(customParams);
            this.getView().showForm(param);
        }
    }

    /**
     * Both branches check the context org from RequestContext, not the org chosen in the list
     * filter, and each uses its own permission item id for the same app and entity.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("edittemporary".equals(evt.getItemKey())) {
            long currUserId = RequestContext.get().getCurrUserId();
            long orgId = RequestContext.get().getOrgId();
            HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcret", "tdm_solid_waste_info", "0AQ3YJ2LET+U", currUserId);
            // A null result, a null permitted-org set or all-org permission lets the action through;
            // otherwise the context org must be in the permitted set.
            if (allPermOrgsByUserId != null && !allPermOrgsByUserId.hasAllOrgPerm() && allPermOrgsByUserId.getHasPermOrgs() != null && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“固体废物信息采集表”的编辑权限。", "SolidWasteBillListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // When permitted, opens a 1000 by 600 modal F7 list (bos_listf7) over the
            // "tdm_solidwaste_tp" entity.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("bos_listf7");
            showParameter.setBillFormId("tdm_solidwaste_tp");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("600");
            styleCss.setWidth("1000");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            this.getView().showForm(showParameter);

            String operateName = ResManager.loadKDString("编辑暂存信息", "SolidWasteBillListPlugin_3", "taxc-tdm-formplugin", new Object[0]);
            String operateDescription = ResManager.loadKDString("打开固体废物采集暂存信息页面成功。", "SolidWasteBillListPlugin_4", "taxc-tdm-formplugin", new Object[0]);
            // Records an operation log entry with the localized name and description once the list
            // has been shown.
            OperatorDialogUtils.operateDialog("ccxws", "tdm_solid_waste_info", operateName, operateDescription);
            // Cancelled even on success so no default item handling follows; everything for this
            // key happens above.
            evt.setCancel(true);
        } else if ("batchnew".equals(evt.getItemKey())) {
            long currUserId = RequestContext.get().getCurrUserId();
            long orgId = RequestContext.get().getOrgId();
            HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcret", "tdm_solid_waste_info", "47156aff000000ac", currUserId);
            // Here only a failed check cancels; on success the event goes on to itemClick, which
            // opens the batch-add form.
            if (allPermOrgsByUserId != null && !allPermOrgsByUserId.hasAllOrgPerm() && allPermOrgsByUserId.getHasPermOrgs() != null && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“固体废物信息采集表”的“新增”权限，请联系管理员。", "SolidWasteBillListPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is always cancelled, so hyperlinked fields other than
        // "billno" do nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();

            // Loads the whole record to read "sbbbillstatus", which is passed to the bill form,
            // where SolidWasteBillPlugin.afterBindData uses it to decide whether the amount fields
            // are editable.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, TDM_SOILD_WASTE_INFO);

            Map<String, Object> customParams = new HashMap<>(32);
            customParams.put("sbbbillstatus", object.getString("sbbbillstatus"));

            BillShowParameter billParam = new BillShowParameter();
            // 设置表单标识
            billParam.setFormId(TDM_SOILD_WASTE_INFO);
            // 设置表单主键
            billParam.setPkId(primaryKeyValue);
            // 设置表单状态
            billParam.setStatus(OperationStatus.EDIT);
            // 在模态框中显示
            billParam.getOpenStyle().setShowType(ShowType.Modal);
            // 传递自定义参数
            billParam.setCustomParams(customParams);
            billParam.setCaption(ResManager.loadKDString("固体废物税源", "SolidWasteBillListPlugin_1", "taxc-tdm-formplugin", new Object[0]));
            // Closing the edited record refreshes the list so saved changes appear.
            CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DIALOG_CLOSE);
            // 设置关闭回调
            billParam.setCloseCallBack(closeCallBack);

            this.getView().showForm(billParam);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("attach".equals(args.getOperateKey())) {
            String operateKey = args.getOperateKey();
            if (StringUtils.equals("attach", operateKey)) {
                // After the "attach" operation, opens the "tdm_airwater_attach" dialog for the
                // currently selected row, passing that row's key as "pkid" and "solidwaste" as
                // "type".
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                FormShowParameter param = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("tdm_airwater_attach");
                customParams.put("pkid", primaryKeyValue);
                customParams.put("type", "solidwaste");
                param.setCustomParams(customParams);
                CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DIALOG_CLOSE);
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only forms opened with ADD_DIALOG_CLOSE trigger the reload; this reruns the data
        // provider, so edits and attachment counts show up.
        if (ADD_DIALOG_CLOSE.equals(evt.getActionId())) {
            BillList billList = this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that every page of rows it loads is post-processed before
        // display.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);

                for (DynamicObject taxItem : data) {
                    // Each row's "maindataid" ends up as its attachment count, e.g. 3 attachments
                    // give 3 and none give 0.
                    DynamicObjectCollection attachmentFields = taxItem.getDynamicObjectCollection("attachmentfield");
                    if (attachmentFields.size() > 0) {
                        taxItem.set("maindataid", attachmentFields.size());
                    } else {
                        taxItem.set("maindataid", 0);
                    }
                }
                return data;
            }

        });
    }
}
