// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

/**
 * Dimensional control of a tax's source bills: the dimension fields of the form (the accounting
 * organisation) are shown and must be filled only when the organisation's provision sharing plan
 * for the tax category provides the tax by that dimension. Subclasses name the category and,
 * where it is not "org", the organisation field.
 */
public abstract class ProvisionDimensionPlugin extends AbstractBillPlugIn {

    /** The dimension fields a plan may name that the source bills carry. */
    private static final String[] DIMENSION_FIELDS = {"accountorg"};

    public abstract Long getBaseTaxCategory();

    public String getOrgField() {
        return "org";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        applyDimensions();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (getOrgField().equals(e.getProperty().getName())) {
            applyDimensions();
        }
    }

    private void applyDimensions() {
        Object org = this.getModel().getValue(getOrgField());
        Long orgId = org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : null;
        List<String> dimensions = ProvisionSharePlanDataServiceHelper.getProvisionDimensions(orgId, getBaseTaxCategory(), new Date());
        for (String field : DIMENSION_FIELDS) {
            if (this.getModel().getDataEntityType().getProperty(field) == null) {
                continue;
            }
            boolean byDimension = dimensions.contains(field);
            this.getView().setVisible(byDimension, field);
            Control control = this.getControl(field);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(byDimension);
            }
        }
    }
}
