/* Stand-in for the ERP platform: a scheduled task. */
package kd.bos.schedule.executor;

import java.util.Map;

import host.Calls;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Host side: the id of the task instance being run. */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int percent) {
        Calls.record("taskProgress", "percent", percent);
    }

    public void feedbackProgress(int percent, String message, Map<String, Object> customData) {
        Calls.record("taskProgress", "percent", percent, "message", message, "data", customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Calls.record("taskData", "data", customData);
    }
}
