// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named string variables handed to an operation. */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The value of the variable, or null when it is not set. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    /** Whether the variable is set; when it is, its value is put into {@code value}. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        if (value != null) {
            value.setValue(variables.get(name));
        }
        return true;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
