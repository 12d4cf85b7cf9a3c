// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

/** The delete operation; on a list the rows to delete are the selected rows. */
public class Delete extends FormOperate {

    public Delete(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
