package kd.taxc.tdm.common.license;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;

/**
 * Base of the bill plug-ins whose record belongs to a tax organisation: an organisation without a
 * licence of the page's app is cleared when the record is shown and whenever it is entered (the
 * check shows why), and no operation runs for it.
 */
public class ExtendAbstractBillPlugin extends AbstractBillPlugIn {

    /** The field holding the record's organisation. */
    protected static final String LICENSE_ORG = "org";

    private boolean listening;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (!listening) {
            // The subclasses handle propertyChanged themselves, so the org is watched on the model.
            listening = true;
            this.getModel().addDataModelChangeListener(new IDataModelChangeListener() {
                @Override
                public void propertyChanged(PropertyChangedArgs args) {
                    if (LICENSE_ORG.equals(args.getProperty().getName()) && refused()) {
                        getModel().setValue(LICENSE_ORG, null);
                    }
                }
            });
        }
        if (refused()) {
            this.getModel().setValue(LICENSE_ORG, null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (refused()) {
            args.setCancel(true);
        }
    }

    /** True when the record's organisation holds no licence of the page's app; the check shows why. */
    private boolean refused() {
        Object org = this.getModel().getValue(LICENSE_ORG);
        return org instanceof DynamicObject && LicenseCheckServiceHelper.check(((DynamicObject) org).getLong("id"), this.getView(),
                this.getView().getFormShowParameter().getAppId());
    }
}
