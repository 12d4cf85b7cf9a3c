// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new StandardErrorLog(owner.getSimpleName());
    }

    private static final class StandardErrorLog implements Log {

        private final String name;

        private StandardErrorLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            write("INFO", message);
        }

        @Override
        public void error(String message) {
            write("ERROR", message);
        }

        /**
         * Prints only the cause's toString, with no stack trace, unlike the platform's log, which
         * records the trace.
         */
        @Override
        public void error(String message, Throwable cause) {
            write("ERROR", message + " " + cause);
        }

        @Override
        public void error(Throwable cause) {
            write("ERROR", String.valueOf(cause));
        }

        @Override
        public void error(String message, Object... details) {
            write("ERROR", message + " " + Arrays.toString(details));
        }

        private void write(String level, String message) {
            System.err.println("[log] " + level + " " + name + ": " + message);
        }
    }
}
