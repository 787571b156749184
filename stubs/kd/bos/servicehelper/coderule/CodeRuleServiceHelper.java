/* Stand-in for the ERP platform: bill numbers from a code rule. An entity has a rule when the run's settings name a
 * prefix for it: settings.codeRules."<entity>" = "<prefix>". Its numbers are the prefix and a counter per entity that
 * starts at 1 in each run, six digits wide (e.g. "SR-000001"); the org and the bill do not change them. Without a rule
 * the number is null. */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;

import host.Settings;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static boolean isExist(String entity, DynamicObject bill, String orgId) {
        return prefix(entity) != null;
    }

    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        String[] numbers = getBatchNumber(entity, bill, orgId, 1);
        return numbers == null ? null : numbers[0];
    }

    public static synchronized String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
        String prefix = prefix(entity);
        if (prefix == null) {
            return null;
        }
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            int next = Settings.state("codeRuleCounters", HashMap<String, Integer>::new).merge(entity, 1, Integer::sum);
            numbers[i] = prefix + String.format("%06d", next);
        }
        return numbers;
    }

    private static String prefix(String entity) {
        Object prefix = Settings.get("codeRules", entity);
        return prefix == null ? null : String.valueOf(prefix);
    }
}
