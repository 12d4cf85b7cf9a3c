// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

/**
 * The handler that a job form names (JobFormInfo.setClickClassName) for a click on its task once
 * the job was sent to the background.
 */
public interface ITaskClick {

    /** The person clicked the job's task in the task centre; view is the page that started the job. */
    void click(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo);
}
