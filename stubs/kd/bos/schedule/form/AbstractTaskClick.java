/* Stand-in for the ERP platform: the handler of clicks on a background task's notice. The host gives it the task, the
 * page that started the task (null once closed), the session's main page and the job; the progress form's page id it
 * keeps tells whether that form is open. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private TaskInfo task;
    private IFormView parentView;
    private IFormView mainView;
    private JobFormInfo jobFormInfo = new JobFormInfo();
    private String progressPageId;

    public abstract void click(ClickEventArgs e);

    /** Host side: what the notice belongs to. */
    public void init(TaskInfo task, IFormView parentView, IFormView mainView, JobFormInfo jobFormInfo) {
        this.task = task;
        this.parentView = parentView;
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
    }

    public TaskInfo queryTask() {
        return task;
    }

    public String getTaskId() {
        return task.getId();
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    public String getProgressPageId() {
        return progressPageId;
    }
}
