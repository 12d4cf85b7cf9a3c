// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

/** The save operation. */
public class Save extends FormOperate {

    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
