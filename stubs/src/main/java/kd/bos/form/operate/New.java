// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** The new operation: opens a new record. */
public class New extends FormOperate {

    public New(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
