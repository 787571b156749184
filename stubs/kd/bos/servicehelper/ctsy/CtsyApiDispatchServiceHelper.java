/* Stand-in for the ERP platform: posts to a web API of another collaboration tenant; answered in-process (host.WebApis). */
package kd.bos.servicehelper.ctsy;

import java.util.Map;

import host.WebApis;

public class CtsyApiDispatchServiceHelper {
    /** The tenant's reply as a JSON object: status, errorCode, message, data. */
    public static Object invokeWebApi(String tenantId, String accountId, String apiUrl, Map<String, Object> body) {
        return WebApis.post(tenantId, accountId, apiUrl, body);
    }
}
