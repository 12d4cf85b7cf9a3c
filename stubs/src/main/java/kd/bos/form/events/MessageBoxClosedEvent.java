// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

/** A confirm box was answered. */
public class MessageBoxClosedEvent {

    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(String callBackId, MessageBoxResult result, String customVaule) {
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    /** The value the plug-in gave the confirm box when it showed it. */
    public String getCustomVaule() {
        return customVaule;
    }
}
