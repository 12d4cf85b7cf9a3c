// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.form;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * The model of a dynamic form, list or report page: its fields and entries, not stored.
 */
public class FormModel extends AbstractFormDataModel {

    public FormModel(DynamicObjectType type) {
        super(type);
    }
}
