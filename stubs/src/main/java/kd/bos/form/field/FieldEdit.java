// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

/** The edit control of one field; its key is the field's name. */
public class FieldEdit extends Control {

    private boolean mustInput;

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        record("mustinput", mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public IDataEntityProperty getProperty() {
        IDataModel model = getModel();
        return model == null ? null : model.getProperty(key);
    }

    /** The value of this field as the page shows it; subclasses give their own form. */
    public Object getBindingValue(BindingContext context) {
        DynamicObject dataEntity = context.getDataEntity();
        return dataEntity == null ? null : dataEntity.get(key);
    }
}
