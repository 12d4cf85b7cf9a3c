// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.operate.result;

import java.util.HashMap;
import java.util.Map;

/** What an operation hands back to the page besides success: custom parameters (e.g. "url"). */
public class InteractionContext {

    private Map<String, Object> custShowParameter = new HashMap<>();

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }

    public void setCustShowParameter(Map<String, Object> custShowParameter) {
        this.custShowParameter = custShowParameter;
    }
}
