// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.exception;

/** A business error: a rule was broken; the message says which. */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
