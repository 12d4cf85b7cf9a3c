// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an operation: success, the records it succeeded on and the messages it gave. */
public class OperationResult {

    private boolean success;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private InteractionContext interactionContext = new InteractionContext();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
    }

    /** Every validation and failure message, in the order they were given. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }

    public void setAllErrorOrValidateInfo(List<OperateErrorInfo> infos) {
        this.allErrorInfo = infos == null ? new ArrayList<>() : new ArrayList<>(infos);
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }
}
