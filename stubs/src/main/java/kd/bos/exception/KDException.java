// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.exception;

/** A platform error; its message is what the user is shown. */
public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }

    public KDException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
