// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.schedule.api;

/** How a job runs; REALTIME runs it at once. */
public enum JobType {
    REALTIME
}
