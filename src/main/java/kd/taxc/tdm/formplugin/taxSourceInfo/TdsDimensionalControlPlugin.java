/*
 * Ties the inherited provision dimension plugin to the tax category constant CZTDSYS, returned by
 * getBaseTaxCategory.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimensionPlugin;

public class TdsDimensionalControlPlugin extends ProvisionDimensionPlugin{

    public Long getBaseTaxCategory() {
        return BaseTaxCategory.CZTDSYS;
    }
}
