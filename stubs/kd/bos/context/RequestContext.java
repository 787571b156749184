/* Stand-in for the ERP platform: who and where the current request runs, from the run's context. */
package kd.bos.context;

import java.util.Map;

import host.Convert;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private Map<String, Object> values = new java.util.HashMap<>();

    public static RequestContext get() {
        return current;
    }

    /** Sets the context of the run from the scenario's context section. */
    public static void load(Map<String, Object> values) {
        current = new RequestContext();
        current.values = values == null ? new java.util.HashMap<>() : values;
    }

    /** Runs work as another tenant and account, the other values kept: a cross-tenant call answered in-process. */
    public static <T> T callAs(String tenantId, String accountId, java.util.function.Supplier<T> work) {
        RequestContext was = current;
        current = new RequestContext();
        current.values = new java.util.HashMap<>(was.values);
        current.values.put("tenantId", tenantId);
        current.values.put("tenantCode", tenantId);
        current.values.put("accountId", accountId);
        try {
            return work.get();
        } finally {
            current = was;
        }
    }

    private String text(String key, String def) {
        Object v = values.get(key);
        return v == null ? def : String.valueOf(v);
    }

    /** The host's: the language the context names ("lang"), zh_CN when none. */
    public String language() {
        return text("lang", "zh_CN");
    }

    public long getCurrUserId() {
        Long v = Convert.toLong(values.get("userId"));
        return v == null ? 0L : v;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        Long v = Convert.toLong(values.get("orgId"));
        return v == null ? 0L : v;
    }

    public String getTenantId() {
        return text("tenantId", "tenant");
    }

    public String getTenantCode() {
        return text("tenantCode", getTenantId());
    }

    public String getAccountId() {
        return text("accountId", "account");
    }

    public String getTraceId() {
        return text("traceId", "trace");
    }

    public String getUserName() {
        return text("userName", "user");
    }

    public String getClient() {
        return text("client", "web");
    }

    public void setClient(String client) {
        values.put("client", client);
    }
}
