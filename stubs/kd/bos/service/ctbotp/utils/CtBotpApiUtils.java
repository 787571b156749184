/* Stand-in for the ERP platform: plain POST calls to another collaboration tenant (JSON text in and out), answered
 * in-process like web API posts (host.WebApis); and a tenant's base address. */
package kd.bos.service.ctbotp.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Json;
import host.WebApis;
import kd.bos.dataentity.entity.DynamicObject;

public class CtBotpApiUtils {
    @SuppressWarnings("unchecked")
    public static String post(String tenantId, String accountId, String apiUrl, String body) {
        Map<String, Object> params = body == null || body.isEmpty() ? null : (Map<String, Object>) JSON.parseObject(body);
        return Json.write(WebApis.post(tenantId, accountId, apiUrl, params), false);
    }

    /** The tenant record's address field "url" (ctsy_tenant). */
    public static String getUrl(DynamicObject tenant) {
        return tenant == null ? null : tenant.getString("url");
    }
}
