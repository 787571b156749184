/*
 * Drives the ap_invoice audit, unaudit and unsubmit plugins from one shared scenario, swapping in
 * the plugin, the op key and the starting bill status for each op. Each op must let all four bills
 * pass and make a single call to tenant t1 carrying source ids 5001 and 5002. The second test
 * checks that a child tenant makes no call, and that a refusal reply fails the op and keeps no
 * change.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApInvoiceAuditOpTest {
    /** Audit, unaudit and unsubmit forward the same op; the two undoing ones also turn off the cross-tenant link check. */
    @Test
    public void groupOpsAskTheOrgTenantToDoTheSameOnTheSourceInvoicesOfSyncedInvoices() {
        // Each row holds the op key, the plugin class suffix, the billstatus the bills start in,
        // and the option JSON expected on the op, or null when none is set.
        String[][] ops = {{"audit", "AuditOp", "B", null}, {"unaudit", "UnAuditOp", "C", "{\"ischeckctbotplk\":\"false\"}"},
            {"unsubmit", "UnSubmitOp", "B", "{\"ischeckctbotplk\":\"false\"}"}};
        for (String[] op : ops) {
            JSONObject s = Scenarios.load("ct-ap-invoice-op.json");
            s.getJSONObject("settings").getJSONObject("operations").put("ap_invoice",
                JSONObject.parseObject("{\"" + op[0] + "\": [\"kd.fi.arapcommon.ct.opplugin.CtApInvoice" + op[1] + "\"]}"));
            s.getJSONObject("run").put("op", op[0]);
            s.getJSONObject("data").getJSONArray("ap_invoice").forEach(b -> ((JSONObject) b).put("billstatus", op[2]));
            JSONObject out = Runner.run(s);
            assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
            JSONArray calls = out.getJSONArray("calls");
            assertEquals(1, calls.size());
            assertEquals("t1", calls.getJSONObject(0).getString("tenant"));
            // Four bills pass but only two source ids are sent; the body echoes the op key and the
            // entity.
            assertEquals("{\"ids\":[5001,5002],\"operateKey\":\"" + op[0] + "\",\"entityKey\":\"ap_invoice\"}",
                calls.getJSONObject(0).getJSONObject("body").toJSONString());
            JSONObject options = out.getJSONObject("options");
            // The op key is the assertion message, so a failure names the op. When no options
            // object comes back, null is compared, as for audit.
            assertEquals(op[0], op[3], options == null ? null : options.getJSONObject("ap_invoice." + op[0]).toJSONString());
        }
    }

    @Test
    public void aChildTenantSendsNothingAndARefusalStopsTheAudit() {
        JSONObject child = Scenarios.load("ct-ap-invoice-op.json");
        // On child tenant t1 the op still passes for all four bills, but no call is made.
        child.getJSONObject("context").put("tenantId", "t1");
        JSONObject out = Runner.run(child);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject refused = Scenarios.load("ct-ap-invoice-op.json");
        // A reply with status false fails the op with the reply's message unchanged, and changes
        // stay empty.
        refused.getJSONObject("settings").getJSONObject("replies").put("/v2/ap/ctDoOperationSync",
            JSONObject.parseObject("{\"status\": false, \"message\": \"5001 is locked\"}"));
        out = Runner.run(refused);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertEquals("5001 is locked", out.getJSONObject("result").getString("message"));
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }
}
