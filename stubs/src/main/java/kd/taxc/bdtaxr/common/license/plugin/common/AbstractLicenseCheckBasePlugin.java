// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.license.LicenseService;

/**
 * Base of the tax pages whose record belongs to an organisation (field "org"): no operation runs
 * for an organisation that holds no licence of the page's application.
 */
public abstract class AbstractLicenseCheckBasePlugin extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object org = getModel().getValue("org");
        if (org instanceof DynamicObject && !LicenseService.hasOrgLicense(getView().getFormShowParameter().getAppId(), ((DynamicObject) org).getLong("id"))) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("%s组织未激活税务云许可", "AbstractLicenseCheckBasePlugin_0",
                    "taxc-bdtaxr-common", new Object[0]), ((DynamicObject) org).getString("name")));
            args.setCancel(true);
        }
    }
}
