/*
 * One bill lock held in the application cache by the light no-DB strategy: the bill ID, the trace
 * ID of the request that took it, when it was taken and the server instance that holds it. Entries
 * converted from the older id-list layout carry only the ID.
 */
package kd.fi.arapcommon.service.concurrency;

import java.io.Serializable;
import java.util.Date;

public class AppCacheLockParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String traceId;
    private Date lockTime;
    private String instanceId;

    public AppCacheLockParam() {
    }

    public AppCacheLockParam(Long id, String traceId, Date lockTime, String instanceId) {
        this.id = id;
        this.traceId = traceId;
        this.lockTime = lockTime;
        this.instanceId = instanceId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return "AppCacheLockParam{id=" + id + ", traceId=" + traceId + ", lockTime=" + lockTime + ", instanceId=" + instanceId + "}";
    }
}
