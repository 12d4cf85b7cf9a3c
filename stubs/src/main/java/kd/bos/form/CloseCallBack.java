// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

/** Which plug-in hears that a child page closed, and under which action id. */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
