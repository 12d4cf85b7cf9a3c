/*
 * Shows a timed reminder about the import template whenever the list's import operation starts,
 * but only until a fixed cut-off moment.
 */
package kd.taxc.tdm.formplugin.stamptax;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tdm.common.util.DateUtils;

public class StampTaxVoucherListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Other operations pass straight through. The import is never cancelled here, so it goes
        // on after the tip is shown.
        if (operate instanceof ImportData) {
            Date endDate = DateUtils.stringToDate("2022-08-01 00:00:00");
            // The tip appears only while the current time is before the cut-off. After that, this
            // method does nothing.
            if (endDate.after(new Date())) {
                String tip = ResManager.loadKDString("《中华人民共和国印花税法》（中华人民共和国主席令第89号）于2022年7月1日起施行，请注意重新下载导入模板。", "StampTaxVoucherListPlugin_0", "taxc-tdm-formplugin", new Object[0]);
                // The 20000 is the display duration passed to showTipNotification.
                this.getView().showTipNotification(tip, 20000);
            }
        }
    }

}
