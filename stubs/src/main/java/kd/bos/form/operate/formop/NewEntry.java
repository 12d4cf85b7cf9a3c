// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

/** Adds an entry row. */
public class NewEntry extends FormOperate {

    public NewEntry(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
