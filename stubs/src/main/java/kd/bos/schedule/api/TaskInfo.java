// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.schedule.api;

/** The state of a dispatched task: its progress, whether it ended, and its custom data as JSON. */
public class TaskInfo {

    private String id;
    private String jobId;
    private int progress;
    private boolean taskEnd;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** The custom data the task fed back (feedbackCustomdata), as a JSON object text. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
