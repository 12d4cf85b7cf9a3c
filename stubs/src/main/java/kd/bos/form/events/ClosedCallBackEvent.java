// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

/** A child page closed; its action id is the one given in its CloseCallBack. */
public class ClosedCallBackEvent {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
