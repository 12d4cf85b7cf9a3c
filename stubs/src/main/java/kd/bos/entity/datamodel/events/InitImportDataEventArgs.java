// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

/** An import is starting, with all its rows. */
public class InitImportDataEventArgs {

    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    /** The rows as the import gives them; changes made to them are imported. */
    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
