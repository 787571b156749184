/*
 * One step of an asynchronous transaction: which bill group, action and task it belongs to, the
 * bill id it works on (xid), the executor class that runs it and its parameters as JSON. A new
 * step gets its primary key, its creation time and the state "wait" when it is built, so it can be
 * saved as an arap_asynctx row and published by that key; executeTimes, state and errorMessage
 * follow its runs. The object is Serializable because the queue may carry it whole.
 */
package kd.fi.arapcommon.tx;

import java.io.Serializable;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;

public class AsyncTx implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 新建任务的初始状态，执行后变为 success 或 err */
    public static final String STATE_WAIT = "wait";

    private long pk = DB.genGlobalLongId();
    private String group;
    private String action;
    private String task;
    private String xid;
    private String executeClass;
    private String jsonParam;
    private int executeTimes;
    private String errorMessage;
    private Date createTime = new Date();
    private String state = STATE_WAIT;

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getExecuteClass() {
        return executeClass;
    }

    public void setExecuteClass(String executeClass) {
        this.executeClass = executeClass;
    }

    public String getJsonParam() {
        return jsonParam;
    }

    public void setJsonParam(String jsonParam) {
        this.jsonParam = jsonParam;
    }

    /**
     * 设置任务参数，序列化为JSON保存；null 参数保存为 null
     */
    public <T extends Serializable> void setParam(T param) {
        this.jsonParam = param == null ? null : JSON.toJSONString(param);
    }

    public int getExecuteTimes() {
        return executeTimes;
    }

    public void setExecuteTimes(int executeTimes) {
        this.executeTimes = executeTimes;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "AsyncTx[pk=" + pk + ", group=" + group + ", action=" + action + ", task=" + task + ", xid=" + xid
                + ", executeClass=" + executeClass + ", executeTimes=" + executeTimes + ", state=" + state + "]";
    }
}
