/*
 * Sets org on a newly created cost item from the string custom parameter tdm_costitem_orgid, which
 * the cost item list supplies; without that parameter, org keeps its default.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CostItemEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        if (getView().getFormShowParameter().getCustomParam("tdm_costitem_orgid") != null) {
            getModel().setValue("org", Long.valueOf((String) getView().getFormShowParameter().getCustomParam("tdm_costitem_orgid")));
        }
    }

}
