// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.portal.plugin;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the plug-in of an application's home page: clicking a menu opens the menu's form.
 */
public class BizAppHomePlugin extends AbstractFormPlugin {

    protected static final Log logger = LogFactory.getLog(BizAppHomePlugin.class);

    public void treeMenuClick(TreeNodeEvent evt) {
        String appId = (String) getView().getFormShowParameter().getCustomParam("appid");
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, evt.getNodeId().toString());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(menu.getFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }
}
