// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A per-row import plug-in. For each source row the import calls beforeImportData, then
 * importData; a row is saved only when importData returns it and no message was logged for it.
 */
public interface IImportPlugin {

    /** Returning false skips the row. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    /** The rows to save for this source row; by default the row itself. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> rows = new ArrayList<>();
        rows.add(data);
        return rows;
    }
}
