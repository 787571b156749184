/* Stand-in for the ERP platform: cross-tenant sync rules, from the run's settings: settings.ctRules = {"<rule id>":
 * {"sourceTenant", "sourceAccount", "sourceEntity", "targetTenant", "targetAccount", "targetEntity", "enabled"}}. A rule
 * matches when each of these it gives equals the asked value; "enabled" defaults to true. Rules come in settings order. */
package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Settings;

public class CtConvertRuleCache {
    public static List<CtConvertRuleElement> loadRules(String sourceTenant, String sourceAccount, String sourceEntity,
            String targetTenant, String targetAccount, String targetEntity) {
        List<CtConvertRuleElement> out = new ArrayList<>();
        JSONObject rules = Settings.all().getJSONObject("ctRules");
        if (rules == null) {
            return out;
        }
        String[] keys = {"sourceTenant", "sourceAccount", "sourceEntity", "targetTenant", "targetAccount", "targetEntity"};
        String[] asked = {sourceTenant, sourceAccount, sourceEntity, targetTenant, targetAccount, targetEntity};
        for (String id : rules.keySet()) {
            JSONObject r = rules.getJSONObject(id);
            boolean match = true;
            for (int i = 0; i < keys.length; i++) {
                match &= r.get(keys[i]) == null || String.valueOf(r.get(keys[i])).equals(asked[i]);
            }
            if (match) {
                out.add(new CtConvertRuleElement(id, !Boolean.FALSE.equals(r.getBoolean("enabled"))));
            }
        }
        return out;
    }
}
