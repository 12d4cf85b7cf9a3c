/*
 * List plugin for noise base data that pre-fills the list filters from the opening form's
 * parameters and guards the New operation. When the list is opened with an org id, the
 * organisation and month filters get default values. Before a new record is created, exactly one
 * organisation must be selected in the list filter. That organisation must then pass a license
 * check and have the environmental protection tax card enabled, or creation is cancelled.
 */
package kd.taxc.tdm.formplugin.noise;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.New;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * 噪声基础数据列表
 */
public class NoiseBaseDataBillListPlugin extends AbstractListPlugin {


    @Override
	public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        // Defaults are applied only when the caller passed orgid; the month range is applied under
        // the same condition.
        if (org!=null){
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumnList) {
                // The org id is set as the default only on a common filter column, not on other
                // filter column types.
                if (filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn){
                    filterColumn.setDefaultValue(org.toString());
                }else if (filterColumn.getFieldName().equals("month")) {
                    // Sets a range default: skssqq is the start and skssqz the end, in that order.
                    filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"), customParams.get("skssqz")});
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof New) {
            List<Object> filter = this.getControlFilters().getFilter("org.id");
            // With zero or several selected organisations there is no single org to check, so New
            // proceeds without cancelling.
            if (filter.size() != 1 || !StringUtil.isNotEmpty((filter.get(0)).toString())) {
                return;
            }
            Long orgid = Long.valueOf((filter.get(0)).toString());
            // A true result from check means the org is not licensed.
            boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, getView(), "tcret");
            if (notAuthorize) {
                args.setCancel(true);
                return;
            }
            //判断环境保护税税种卡片是否启用
            TaxResult<Boolean> hbsCard = TaxcMainDataServiceHelper.isTaxcMainHjbhsEnableByOrgId(orgid);
            // A null result counts the same as a disabled card and blocks creation.
            if (hbsCard == null || !hbsCard.getData()){
                this.getView().showTipNotification(ResManager.loadKDString("当前税务组织尚未启用环境保护税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中的“税种信息“启用税种卡片。","NoiseBaseDataBillListPlugin_1","taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


}
