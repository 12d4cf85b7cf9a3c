// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

/** The import's settings: "importtype" (new, override, overridenew) and "KeyFields". */
public class ImportContext {

    private final Map<String, Object> option;

    public ImportContext(Map<String, Object> option) {
        this.option = option == null ? new HashMap<>() : option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
