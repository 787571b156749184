/* Stand-in for the ERP platform: starts a background job from an open page. The stand-in runs the job's task at once,
 * in-process (task ids task-1, task-2, ... in a run), with the page findable by its page id, and records the start. */
package kd.bos.schedule.form;

import java.util.HashMap;

import host.Calls;
import host.Pages;
import host.Settings;
import host.View;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        Pages.put(parentView.getPageId(), (View) parentView);
        String taskId = "task-" + Settings.state("taskIds", java.util.concurrent.atomic.AtomicInteger::new).incrementAndGet();
        String taskClass = jobFormInfo.getJobInfo().getTaskClassname();
        Calls.record("jobDispatch", "task", taskClass, "taskId", taskId, "caption", jobFormInfo.getCaption());
        AbstractTask task = Settings.instance(taskClass, AbstractTask.class);
        task.setTaskId(taskId);
        task.execute(RequestContext.get(), new HashMap<>(jobFormInfo.getJobInfo().getParams()));
    }
}
