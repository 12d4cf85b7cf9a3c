// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.logging;

/** The server log; the stand-in writes it to standard error. */
public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Throwable cause);

    void error(Throwable cause);

    /** A message followed by details, e.g. a stack trace text. */
    void error(String message, Object... details);
}
