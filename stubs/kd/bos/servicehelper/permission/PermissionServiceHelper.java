/* Stand-in for the ERP platform: function permissions, from the run's settings: "permissions" is a list of grants
 * {"user", "org", "entity", "item"}, where "*" (or a missing key) stands for any; org "*" grants every organisation. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import host.Settings;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static List<Map<String, Object>> grants(long userId, String entity, String item) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object all = Settings.get("permissions");
        if (all instanceof JSONArray) {
            for (Object o : (JSONArray) all) {
                @SuppressWarnings("unchecked")
                Map<String, Object> g = (Map<String, Object>) o;
                if (any(g.get("user"), String.valueOf(userId)) && any(g.get("entity"), entity) && any(g.get("item"), item)) {
                    out.add(g);
                }
            }
        }
        return out;
    }

    private static boolean any(Object granted, String asked) {
        return granted == null || "*".equals(String.valueOf(granted)) || String.valueOf(granted).equals(asked);
    }

    /** 1 when the user holds the permission item of the entity in the organisation, else 0. */
    public static int checkPermission(long userId, long orgId, String orgViewType, String appId, String entity, String item) {
        for (Map<String, Object> g : grants(userId, entity, item)) {
            if (any(g.get("org"), String.valueOf(orgId))) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String item) {
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> g : grants(userId, entity, item)) {
            if (g.get("org") == null || "*".equals(String.valueOf(g.get("org")))) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            orgs.add(Long.valueOf(String.valueOf(g.get("org"))));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
