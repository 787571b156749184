/* Stand-in for the ERP platform: the job a background task runs: the app it belongs to. */
package kd.bos.schedule.api;

public class JobInfo {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private String name;
    private String taskClassname;
    private java.util.Map<String, Object> params = new java.util.HashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public java.util.Map<String, Object> getParams() {
        return params;
    }

    public void setParams(java.util.Map<String, Object> params) {
        this.params = params;
    }
}
