// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /** The exception's stack trace as text. */
    public static String getExceptionStackTraceMessage(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
