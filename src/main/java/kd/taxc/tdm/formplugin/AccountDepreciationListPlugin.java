/*
 * Watches the list toolbar and, when its openchangelist item is clicked, opens the
 * tdm_accountdepre_change bill list in a new main tab. registerListener has to attach the toolbar
 * listener, or itemClick is never called.
 */
package kd.taxc.tdm.formplugin;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class AccountDepreciationListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("openchangelist".equals(itemKey)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("tdm_accountdepre_change");
            listShowParameter.setFormId("bos_list");
            // A ListShowParameter with the bos_list form and a bill form id shows that bill's list
            // rather than a single bill.
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            getView().showForm(listShowParameter);
        }

    }

}
