/*
 * Sets a localized caption on the list's common filter column for the use organisation field.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tdm.common.helper.OrgCheckServiceHelper;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

public class CostReportTemplateListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        for (FilterColumn commonFilterColumn : args.getCommonFilterColumns()) {
            if ("useorg.id".equals(commonFilterColumn.getFieldName())) {
                commonFilterColumn.getCaption().setLocaleValue(ResManager.loadKDString("使用组织", "CostReportTemplateListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Reads the orgs the current user has permission for and passes them, with the request's org,
     * to OrgCheckServiceHelper to pick a default. Returns that id as a string, or "0" when none is
     * chosen.
     */
    private String getDefaultOrgId() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgId = OrgCheckServiceHelper.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
        return orgId != null ? String.valueOf(orgId) : "0";
    }
}
