package kd.taxc.tdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.LicenseService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The licence check of the tax cloud applications.
 */
public class LicenseCheckServiceHelper {

    /**
     * True when the organisation holds no licence of the app. With a view the refusal is shown
     * there, so the callers only cancel.
     */
    public static boolean check(Long orgId, IFormView view, String appId) {
        boolean licensed = LicenseService.hasOrgLicense(appId, orgId);
        if (!licensed && view != null) {
            view.showErrorNotification(String.format(ResManager.loadKDString("%s组织未激活税务云许可", "LicenseCheckServiceHelper_0",
                    "taxc-tdm-common", new Object[0]), orgName(orgId)));
        }
        return !licensed;
    }

    private static String orgName(Long orgId) {
        DynamicObject org = orgId == null ? null : QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? String.valueOf(orgId) : org.getString("name");
    }
}
