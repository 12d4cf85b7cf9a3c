/*
 * On the confirm operation, hands the dialog's type and date values back to the parent view as a
 * map, sends the parent a form action and closes the dialog; any other operation leaves the dialog
 * open.
 */
package kd.taxc.tdm.formplugin.avgtaxrate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AvgTaxRateFormDialogPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("comfirm".equalsIgnoreCase(operateKey)) {
            Map<String, Object> customParams = new HashMap<String, Object>(8);
            customParams.put("type", this.getModel().getDataEntity().getString("type"));
            customParams.put("date", this.getModel().getDataEntity().getDate("date"));
            // The keys type and date are the ones the list plugin's close callback reads.
            this.getView().returnDataToParent(customParams);
            // 父视图刷新
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }
}
