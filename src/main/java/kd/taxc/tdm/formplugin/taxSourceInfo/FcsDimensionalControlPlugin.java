/*
 * Ties the shared provision-dimension plugin to the BaseTaxCategory.FCS tax category, overriding
 * only the category it reports.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimensionPlugin;

/**
 * 房产-纳税调整
 *
 */
public class FcsDimensionalControlPlugin extends ProvisionDimensionPlugin {

	@Override
	public Long getBaseTaxCategory() {
		return BaseTaxCategory.FCS;
	}
}
