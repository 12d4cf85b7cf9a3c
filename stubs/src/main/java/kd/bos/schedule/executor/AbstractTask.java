// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.Screen;

/** A schedule task: the host creates it by class name, runs execute and reads what it fed back. */
public abstract class AbstractTask {

    private int progress;
    private Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    public void feedbackProgress(int percent, String text, Map<String, Object> customData) {
        progress = percent;
        if (customData != null) {
            this.customData = customData;
        }
        Screen.show("[task] " + percent + "%" + (text == null || text.isEmpty() ? "" : " " + text));
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData == null ? new HashMap<>() : customData;
    }

    public int getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
