/* Stand-in for the ERP platform: which collaboration tenant an org belongs to, from the run's settings:
 * settings.tenants = [{"tenantId": "...", "accountId": 1, "tenantType": "0", "orgs": [org ids]}, ...].
 * An org that no tenant lists has no tenant (null, and absent from the map). */
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Settings;
import kd.bos.ctsy.api.CtsyTenant;

public class CtsyBaseServiceHelper {
    public static CtsyTenant getCtsyTenant(Long orgId) {
        Object tenants = Settings.get("tenants");
        if (orgId == null || !(tenants instanceof JSONArray)) {
            return null;
        }
        for (Object t : (JSONArray) tenants) {
            JSONObject tenant = (JSONObject) t;
            JSONArray orgs = tenant.getJSONArray("orgs");
            if (orgs != null && orgs.stream().anyMatch(o -> o != null && String.valueOf(o).equals(String.valueOf(orgId)))) {
                CtsyTenant c = new CtsyTenant();
                c.setTenantId(tenant.getString("tenantId"));
                c.setAccountId(tenant.getLong("accountId"));
                c.setTenantType(tenant.getString("tenantType"));
                return c;
            }
        }
        return null;
    }

    public static Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIds) {
        Map<Long, CtsyTenant> out = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            CtsyTenant t = getCtsyTenant(orgId);
            if (t != null) {
                out.put(orgId, t);
            }
        }
        return out;
    }
}
