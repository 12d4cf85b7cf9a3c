// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.schedule.api;

import kd.bos.host.Host;
import kd.bos.host.Screen;

/**
 * Dispatches a job to run in the background, with no progress form. The stand-in has no
 * scheduler: the task runs to its end here and now, as if the background had finished it.
 */
public class JobClient {

    /** Runs the job's task with its parameters and returns the job's id. */
    public static String dispatch(JobInfo jobInfo) {
        Host.runTask(jobInfo.getTaskClassname(), jobInfo.getParams());
        Screen.show("[job] " + jobInfo.getName() + " ended");
        return jobInfo.getId();
    }
}
