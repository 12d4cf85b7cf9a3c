/*
 * Customizes the cost report list by hiding the enable, number and name fields from the filter
 * panels and the list columns, and by presetting the organization filter to a default permitted
 * org. The toolbar addnew button and clicks on the taxproject_name hyperlink both open a
 * tdm_costreport_page tab instead of the standard bill form. Before opening, addnew checks a
 * permission for the current user and org, and the hyperlink checks that no other user holds a
 * lock on the row. Both openings register a close callback under the page's form id, so closing
 * that tab refreshes the list.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.helper.OrgCheckServiceHelper;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

/**
 * @Description: 成本报表列表插件
 */
public class CostRptListPlugin extends AbstractListPlugin {

    /**
     * Empty override; nothing is prepared at initialization.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick never receives the addnew key from the toolbarap
        // toolbar.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 隐藏列表过滤器默认字段
        List<String> hideList = Arrays.asList("enable","number","name");
        // The same field list is removed from the scheme, common and fast filter sets, so a hidden
        // field cannot reappear in any of them.
        args.getSchemeFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
        args.getCommonFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
        args.getFastFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
        // 组织字段过滤器设置默认值
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only common filter columns whose field name starts with "createorg." get a default; the
        // cast assumes the common list holds CommonFilterColumn instances.
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().startsWith("createorg.")){
                CommonFilterColumn orgColumn = (CommonFilterColumn)column;
                // The default is computed separately for each matching column, so the permission
                // query runs once per match.
                String defaultOrgId = getDefaultOrgId();
                orgColumn.setDefaultValue(defaultOrgId);
            }
        }
    }

    /**
     * Builds the list of permitted orgs and lets OrgCheckServiceHelper choose one, starting from
     * the request's current org; the id is returned as text for setDefaultValue.
     */
    private String getDefaultOrgId() {
        // 引入有权限的全部组织，并设置默认值
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgId = OrgCheckServiceHelper.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
        // When no org can be chosen, the filter default becomes "0".
        return orgId != null ? String.valueOf(orgId) : "0";
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 隐藏列表默认字段
        List<String> hideList = Arrays.asList("number", "name","enable");
        List<IListColumn> listColumns = args.getListColumns();
        // Columns are matched on their list field key, the column counterpart of the filter field
        // names hidden above.
        listColumns.removeIf(column -> hideList.contains(column.getListFieldKey()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getItemKey();
        // Only the addnew item is handled here; other item keys are ignored.
        if ("addnew".equals(operationKey)) {
            if (!checkAddnewPermission()) {
                return;
            }
            // Null custom params means the page receives no id and opens for a new report.
            openCostReportPage(null);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("taxproject_name".equals(args.getFieldName())) {
            // Cancelling the default hyperlink action keeps the standard form from opening
            // alongside the custom page.
            args.setCancel(true);
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
            // The cast assumes the list's primary key is a Long.
            Long primaryKeyValue = (Long) currentRow.getPrimaryKeyValue();
            // When another user holds the lock, checkLock has already shown a tip and nothing
            // opens.
            if (checkLock(String.valueOf(primaryKeyValue))) {
                return;
            }
            Map<String, Object> customParams = new HashMap<>(16);
            // The raw primary key is passed under "id" so the page can load the existing report.
            customParams.put("id", currentRow.getPrimaryKeyValue());
            openCostReportPage(customParams);
        }
    }

    /**
     * 检查数据是否被加锁
     *
     * @param ids 数据主键
     * @return 被加锁则返回true
     */
    protected boolean checkLock(String ids) {
        // An empty id counts as not locked.
        if (StringUtil.isEmpty(ids)) {
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        // Reads the lock on the tdm_costrpt record in the default_netctrl group; a null result
        // means no lock is held.
        Map<String, String> lockInfo = dataMutex.getLockInfo(ids,
                "default_netctrl", "tdm_costrpt");
        // A lock held by the current user does not block opening.
        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            String username = "";
            // If the name lookup fails, the username stays empty and the tip is still shown, just
            // without a name.
            TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
            if (result != null && result.isSuccess()) {
                username = result.getData();
            }
            getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系管理员。", "CostRptListPlugin_0", "taxc-tdm-formplugin")
                    , username));
            return true;
        }
        return false;

    }

    /**
     * 打开成本报表页面
     *
     * @param customParams 自定义参数
     */
    public void openCostReportPage(Map<String, Object> customParams) {
        // customParams may be null; the page opens as a new main tab.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tdm_costreport_page");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The action id here must match the check in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this,"tdm_costreport_page");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("tdm_costreport_page".equals(event.getActionId())) {
            // Refreshing the list makes the changes saved in the report page visible.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 检查是否有新增权限
     *
     * @return 有新增权限则返回true
     */
    private boolean checkAddnewPermission() {
        // 判断是否有新增权限
        long userId = RequestContext.get().getCurrUserId();
        long currentOrgId = RequestContext.get().getOrgId();
        // A return value of 1 means granted; any other value shows an error and blocks addnew.
        int hasSpecificPerm = PermissionServiceHelper.checkPermission(userId, currentOrgId,
                "tdm", "tdm_costrpt", "47156aff000000ac");
        if (hasSpecificPerm != 1) {
            getView().showErrorNotification(ResManager.loadKDString("无“成本报表”的“新增”权限，请联系管理员。", "CostRptListPlugin_1", "taxc-tdm-formplugin"));
            return false;
        }
        return true;
    }
}
