// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

/** An operation with no action of its own (keys such as donothing...). */
public class Donothing extends FormOperate {

    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
