// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/** Base of the plug-ins an entity registers for an operation (the design's "operations"). */
public abstract class AbstractOperationServicePlugIn {

    private String operateKey;
    private OperateOption option;
    private OperationResult operationResult;

    /** Called once per run, before the records are checked. */
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /** Called once per run inside the transaction, before the action, with the records the validators passed. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /** Called once per run after the action, with the records it acted on. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /** The result the run hands back to the page. */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
