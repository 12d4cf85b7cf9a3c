// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** An operation of a form or list page; on a list it also carries the selected rows. */
public class FormOperate extends AbstractOperate {

    private ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
