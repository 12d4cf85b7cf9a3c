/*
 * Ties the shared provision-dimension plugin to the BaseTaxCategory.CCS category. The org field
 * depends on the entity: orgfield for tdm_ship_tax_fund_info, and org for any other entity.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimensionPlugin;

/**
 * 车船税-纳税调整
 *
 */
public class CcsDimensionalControlPlugin extends ProvisionDimensionPlugin {

	@Override
	public Long getBaseTaxCategory() {
		return BaseTaxCategory.CCS;
	}

	@Override
	public String getOrgField() {
		return "tdm_ship_tax_fund_info".equals(getEntityName())?"orgfield":"org";
	}

	protected String getEntityName() {
		return this.getView().getEntityId();
	}
}
