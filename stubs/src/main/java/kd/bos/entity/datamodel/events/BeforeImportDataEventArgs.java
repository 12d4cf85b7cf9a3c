// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One imported row is about to be taken; a plug-in may change it or cancel it with messages. */
public class BeforeImportDataEventArgs {

    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    /** The row as the import gives it; changes made to it are imported. */
    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Why the row was refused; the two numbers (row positions) are not kept. */
    public void setCancelMessages(int startIndex, int endIndex, List<String> messages) {
        if (messages != null) {
            cancelMessages.addAll(messages);
        }
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
