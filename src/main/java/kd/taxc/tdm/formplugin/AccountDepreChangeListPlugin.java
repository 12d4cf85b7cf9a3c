/*
 * List plugin whose hooks add nothing of their own: afterCreateNewData is empty and
 * filterContainerInit only hands setup to the base list plugin.
 */
package kd.taxc.tdm.formplugin;

import java.util.EventObject;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * list
 */
public class AccountDepreChangeListPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }
}
