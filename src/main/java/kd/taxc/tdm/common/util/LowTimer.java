package kd.taxc.tdm.common.util;

/**
 * Measures the time passed since it was made, for logging how long a step took.
 */
public class LowTimer {

    private final long start = System.nanoTime();

    /** Milliseconds since the timer was made. */
    public long msValue() {
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
