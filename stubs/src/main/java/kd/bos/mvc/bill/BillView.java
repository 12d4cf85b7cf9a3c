// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/**
 * The edit page of a bill or basedata record.
 */
public class BillView extends FormView {

    public BillView(FormShowParameter showParameter, MainEntityType design, IFormView parent) {
        super(showParameter, design, parent);
    }
}
