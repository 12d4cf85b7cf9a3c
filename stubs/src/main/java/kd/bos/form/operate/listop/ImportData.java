// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.operate.listop;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

/** Opens the import of a list. */
public class ImportData extends FormOperate {

    public ImportData(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
