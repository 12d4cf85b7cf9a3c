// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The import log: messages per source row; a row with a failed message is not saved. */
public class ImportLogger {

    private final List<ImportLog> logs = new ArrayList<>();

    /** Records a message for the row; call {@code fail()} on the result to reject the row. */
    public ImportLog log(int row, String message) {
        ImportLog log = new ImportLog(message);
        return add(row, log);
    }

    /** Records a message that a plug-in gave for the row (the host's use). */
    public ImportLog add(int row, ImportLog log) {
        log.row = row;
        logs.add(log);
        return log;
    }

    public List<ImportLog> getLogs() {
        return logs;
    }

    /** Whether a failed message was recorded for the row. */
    public boolean isFailed(int row) {
        return logs.stream().anyMatch(l -> l.row == row && l.failed);
    }

    public static class ImportLog {

        private final String message;
        private int row = -1;
        private boolean failed;

        public ImportLog(String message) {
            this.message = message;
        }

        public ImportLog fail() {
            failed = true;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public int getRow() {
            return row;
        }

        public boolean isFailed() {
            return failed;
        }

        @Override
        public String toString() {
            return (row >= 0 ? "row " + row + ": " : "") + message + (failed ? " (failed)" : "");
        }
    }
}
