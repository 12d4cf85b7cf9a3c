// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;

/**
 * Runs a job as its progress form would: the task runs to its end here and now, and the form's
 * close callback gets {"taskinfo": the task's TaskInfo as JSON}; a job that may go to the
 * background and names a task click handler gives its result through that handler.
 */
public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        TaskInfo taskInfo = Host.runTask(jobFormInfo.getJobInfo().getTaskClassname(), jobFormInfo.getJobInfo().getParams());
        taskInfo.setJobId(jobFormInfo.getJobInfo().getId());
        Screen.show("[job] " + (jobFormInfo.getCaption() == null ? jobFormInfo.getJobInfo().getName() : jobFormInfo.getCaption()) + " ended");
        Object click = jobFormInfo.isCanBackground() && jobFormInfo.getClickClassName() != null ? Host.instantiate(jobFormInfo.getClickClassName()) : null;
        if (click instanceof ITaskClick) {
            // The job went to the background; the person clicks its finished task.
            ((ITaskClick) click).click(view, jobFormInfo, taskInfo);
            return;
        }
        returnTask(view, jobFormInfo, taskInfo);
    }

    /** Closes the progress form: its close callback gets {"taskinfo": the task as JSON}. */
    public static void returnTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack == null || !(view instanceof FormView)) {
            return;
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(taskInfo));
        ClosedCallBackEvent event = new ClosedCallBackEvent(callBack.getActionId(), returnData);
        for (AbstractFormPlugin plugin : Host.targets((FormView) view, callBack.getPlugin())) {
            plugin.closedCallBack(event);
        }
    }
}
