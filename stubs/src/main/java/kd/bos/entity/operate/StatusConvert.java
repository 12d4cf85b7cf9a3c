// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

/** A status change: enable, disable, audit, unaudit and the like. */
public class StatusConvert extends FormOperate {

    public StatusConvert(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
