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
}
