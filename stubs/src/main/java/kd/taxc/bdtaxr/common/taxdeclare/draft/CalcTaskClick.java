// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.ITaskClick;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * The task-centre click of a job sent to the background: the finished task's result goes to the
 * page that started the job, as if its progress form had closed there.
 */
public class CalcTaskClick implements ITaskClick {

    @Override
    public void click(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        JobForm.returnTask(view, jobFormInfo, taskInfo);
    }
}
