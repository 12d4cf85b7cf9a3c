/*
 * Form plugin for a window that shows an outside page in the iframe "iframeap". When data is
 * bound, auth gets a token for the current org from DzkaServiceImpl.getAuthInfo and stores it in
 * the page cache, and then the URL configured as "DZKA_URL_CJ" is loaded. Two buttons load the
 * "cj" or "cjquery" URL, and "reauth" gets a new token before loading the "cj" URL again. openUrl
 * reads only the cached token, so it depends on an earlier successful auth.
 */
package kd.taxc.tdm.formplugin.declaration;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tdm.business.integration.helper.SupplierSettingHelper;
import kd.taxc.tdm.business.integration.supplier.dzka.DzkaServiceImpl;
import kd.taxc.tdm.business.integration.supplier.dzka.bean.TokenInfo;

public class UrlWindowPlugin extends AbstractFormPlugin {

    private static final String CJ = "cj";
    private static final String CJQUERY = "cjquery";
    private static final String REAUTH = "reauth";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{CJ,CJQUERY,REAUTH});
    }

    @Override
    public void click(EventObject evt) {
        // Only these three registered buttons are expected as click sources, so the source is cast
        // to Button.
        Button bt = (Button)evt.getSource();
        if (bt != null) {
            String key = bt.getKey();
            if (CJ.equals(key)) {
                String url = SupplierSettingHelper.getSetting("DZKA_URL_CJ");
                openUrl(url);
            }else if (CJQUERY.equals(key)) {
                String url = SupplierSettingHelper.getSetting("DZKA_URL_CJQUERY");
                openUrl(url);
            }
            else if (REAUTH.equals(key)) {
                // The result of auth is ignored, so if it fails a token cached earlier, if any, is
                // still used.
                auth();
                String url = SupplierSettingHelper.getSetting("DZKA_URL_CJ");
                openUrl(url);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // On a failed auth the error is shown and the iframe is left empty.
        if(!auth()){
            return;
        }
        //第一次打开
        String url = SupplierSettingHelper.getSetting("DZKA_URL_CJ");
        openUrl(url);
    }

    private boolean auth() {
        Long orgId = RequestContext.get().getOrgId();
        //授权
        TaxResult<TokenInfo> result = DzkaServiceImpl.getAuthInfo(orgId);
        if (!result.isSuccess()) {
            // The failure message from the service is shown as it is.
            this.getView().showErrorNotification(result.getMessage());
            return false;
        }
        String token = result.getData().getToken();
        // Stored under "token" so that later clicks on this page can reuse it without calling the
        // service again.
        getPageCache().put("token",token);
        this.getView().showSuccessNotification(ResManager.loadKDString("授权成功","UrlWindowPlugin_0","taxc-tdm-formplugin",new Object[0]));
        return true;
    }

    private void openUrl(String url) {
        String token =  getPageCache().get("token");
        // Without a cached token nothing is loaded and an error notification is shown.
        if(token == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请设置正确的网页地址。",
                    "UrlWindowPlugin_1","taxc-tdm-formplugin",new Object[0]));
            return;
        }
        IFrame frame = this.getView().getControl("iframeap");
        StringBuilder realUrl = new StringBuilder();
        // "?token=" and the token are appended to the configured URL as they are.
        realUrl.append(url).append("?").append("token=").append(token);
        frame.setSrc(realUrl.toString());
    }


}
