package kd.taxc.tdm.common.license;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;

/**
 * Base of the bill plug-ins whose record belongs to a tax organisation: before the record is
 * shown, an organisation without a licence of the page's app is cleared (the check shows why).
 */
public class ExtendAbstractBillPlugin extends AbstractBillPlugIn {

    /** The field holding the record's organisation. */
    protected static final String LICENSE_ORG = "org";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object org = this.getModel().getValue(LICENSE_ORG);
        if (org instanceof DynamicObject) {
            String appId = this.getView().getFormShowParameter().getAppId();
            if (LicenseCheckServiceHelper.check(((DynamicObject) org).getLong("id"), this.getView(), appId)) {
                this.getModel().setValue(LICENSE_ORG, null);
            }
        }
    }
}
