// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

/**
 * A list page.
 */
public interface IListView extends IFormView {

    String getBillFormId();

    ControlFilters getControlFilters();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();
}
