/*
 * Checks operations on arap_execcontrol records, using the exec-control scenario. A save updates
 * the records, writes one operation log per record, and deletes and recreates the bos_opbizruleset
 * rule sets of the business objects involved. The second test copies the save's operation settings
 * under a disable key and runs disable for record 2 alone, which touches only the rule sets.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ExecControlOpTest {
    @Test
    public void saveLogsEachRecordAndRebuildsTheRuleSetsOfItsBusinessObjects() {
        JSONObject changes = Scenarios.run("exec-control.json").getJSONObject("changes");
        JSONArray updated = changes.getJSONObject("arap_execcontrol").getJSONArray("updated");
        // an empty filter text clears the stored filter JSON; a filled one keeps it
        assertNull(updated.getJSONObject(0).getJSONArray("datafilterjson_tag").get(1));
        assertNull(updated.getJSONObject(1).get("datafilterjson_tag"));
        JSONArray logs = changes.getJSONObject("bos_log_operation").getJSONArray("created");
        // One log per record, described EC-1 and EC-2 in record order.
        assertEquals("EC-1", logs.getJSONObject(0).getString("opdescription"));
        assertEquals("EC-2", logs.getJSONObject(1).getString("opdescription"));

        JSONObject rules = changes.getJSONObject("bos_opbizruleset");
        // Rule sets 51 and 52 are deleted and made again, not updated in place; their ids are
        // reported as strings.
        assertEquals("[\"51\",\"52\"]", rules.getJSONArray("deleted").toJSONString());
        JSONArray created = rules.getJSONArray("created");
        // the control points of every audited, enabled plug-in record of the receipt/payment bill, blank ones left out
        assertEquals("ArApExecControl", created.getJSONObject(0).getString("bizrule"));
        // The comma-separated operations are compared as sorted sets, so their order does not
        // matter.
        assertEquals(new TreeSet<>(Arrays.asList("audit", "submit", "unaudit")),
            new TreeSet<>(Arrays.asList(created.getJSONObject(0).getString("operations").split(","))));
        // The second rule set is a separate rule carrying only delete.
        assertEquals("BillDeleteProcessSettleRecord", created.getJSONObject(1).getString("bizrule"));
        assertEquals("delete", created.getJSONObject(1).getString("operations"));
    }

    @Test
    public void anOperationOtherThanSaveOrEnableOnlyDropsTheDeleteRule() {
        JSONObject s = Scenarios.load("exec-control.json");
        // The disable op takes the same operation settings as save, so only the op name differs
        // between the runs.
        s.getJSONObject("settings").getJSONObject("operations").getJSONObject("arap_execcontrol")
            .put("disable", s.getJSONObject("settings").getJSONObject("operations").getJSONObject("arap_execcontrol").get("save"));
        s.getJSONObject("run").put("op", "disable");
        s.getJSONObject("run").put("ids", new JSONArray(Arrays.asList(2)));
        JSONObject changes = Runner.run(s).getJSONObject("changes");
        // Disable records no change for arap_execcontrol itself.
        assertNull(changes.get("arap_execcontrol"));
        // Only rule set 52 is deleted, and no rule set is created.
        assertEquals("[\"52\"]", changes.getJSONObject("bos_opbizruleset").getJSONArray("deleted").toJSONString());
        assertNull(changes.getJSONObject("bos_opbizruleset").get("created"));
    }
}
