// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** An operation run from a form or list: its key and the option it runs with. */
public class AbstractOperate {

    private final String operateKey;
    private final OperateOption option;

    public AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
