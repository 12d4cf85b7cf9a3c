/*
 * Form plugin with no behaviour of its own: the import hook is empty and the close callback only
 * passes the event to the base form plugin.
 */
package kd.taxc.tdm.formplugin;

import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AccountEditPlugin extends AbstractFormPlugin {

    public void afterImportData(ImportDataEventArgs e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
}
