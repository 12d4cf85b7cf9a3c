/*
 * Guards menu navigation on the app home page. Before opening a form whose id starts with "rim" or
 * "sim", it checks that the invoice service can be called, and shows a tip instead of opening the
 * form when it cannot. Forms in excloudMenuSet and all other forms go straight to the default menu
 * handling.
 */
package kd.taxc.tdm.formplugin.apphome;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TdmBizAppHomePlugin extends BizAppHomePlugin {

    /**
     * Form ids that skip the service check even though they start with "sim".
     */
    private Set<String> excloudMenuSet = new HashSet<String>(10) {{
        add("sim_vatinvoice_output_sig");
    }};

    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        String checkedNodeID = evt.getNodeId().toString();
        String appID = (String) getView().getFormShowParameter().getCustomParam("appid");
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
        String formId = menu.getFormId();
        if(excloudMenuSet.contains(formId)){
            super.treeMenuClick(evt);
            return;
        }
        if(formId.startsWith("rim") || formId.startsWith("sim")){
            boolean hasPatch = exists();
            if(!hasPatch){
                getView().showTipNotification(ResManager.loadKDString("系统缺少发票补丁包，请先完成补丁包部署。",
                        "TdmBizAppHomePlugin_0", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
        }
        super.treeMenuClick(evt);
    }



    /**
     * Probes the service by calling imc/sim TitleServiceImpl.queryTitle with an empty-string
     * argument and discards the result. Any exception is logged and reported as false, and the
     * probe runs again on every matching click.
     */
    public  boolean exists() {
        boolean exists = false;
        try {
            DispatchServiceHelper.invokeBizService("imc", "sim", "TitleServiceImpl", "queryTitle", new Object[]{""});
            exists = true;
        } catch (Exception e) {
            logger.error(e);
        }
        return exists;
    }
}
