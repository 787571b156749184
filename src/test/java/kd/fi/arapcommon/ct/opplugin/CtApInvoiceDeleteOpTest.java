/*
 * Checks the ap_invoice delete plugin in both directions. A delete on the group tenant asks t1 to
 * delete source invoices 5001 and 5002. A delete on child tenant t1 asks grp to delete the linked
 * group invoice 9003. A delete carrying the IS_FROM_CT_API_INVOKE option still deletes all four
 * invoices locally but sends nothing.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApInvoiceDeleteOpTest {
    /**
     * Builds and runs a delete on the given tenant. Account 11 goes with t1 and account 1 with any
     * other tenant, and the bills start in status A. The option is parsed into the run only when
     * it is given.
     */
    private static JSONObject delete(String tenant, String option) {
        JSONObject s = Scenarios.load("ct-ap-invoice-op.json");
        s.getJSONObject("context").put("tenantId", tenant);
        s.getJSONObject("context").put("accountId", "t1".equals(tenant) ? "11" : "1");
        s.getJSONObject("settings").getJSONObject("operations").put("ap_invoice",
            JSONObject.parseObject("{\"delete\": [\"kd.fi.arapcommon.ct.opplugin.CtApInvoiceDeleteOp\"]}"));
        s.getJSONObject("run").put("op", "delete");
        s.getJSONObject("data").getJSONArray("ap_invoice").forEach(b -> ((JSONObject) b).put("billstatus", "A"));
        if (option != null) {
            s.getJSONObject("run").put("option", JSONObject.parseObject(option));
        }
        return Runner.run(s);
    }

    @Test
    public void groupDeleteReachesTheSourcesAndChildDeleteReachesTheLinkedGroupInvoices() {
        JSONObject out = delete("grp", null);
        assertEquals(4, out.getJSONObject("changes").getJSONObject("ap_invoice").getJSONArray("deleted").size());
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("t1", calls.getJSONObject(0).getString("tenant"));
        assertEquals("{\"ids\":[5001,5002],\"operateKey\":\"delete\",\"entityKey\":\"ap_invoice\"}",
            calls.getJSONObject(0).getJSONObject("body").toJSONString());

        // on a child tenant only the link to a group invoice counts, not the one to another entity
        calls = delete("t1", null).getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("grp", calls.getJSONObject(0).getString("tenant"));
        // Only 9003 is sent, one id even though four invoices are deleted.
        assertEquals("{\"ids\":[9003],\"operateKey\":\"delete\",\"entityKey\":\"ap_invoice\"}",
            calls.getJSONObject(0).getJSONObject("body").toJSONString());
    }

    @Test
    public void aDeleteStartedByACrossTenantCallSendsNothing() {
        // With the cross-tenant option set, all four invoices are still deleted locally but
        // nothing is forwarded.
        JSONObject out = delete("t1", "{\"IS_FROM_CT_API_INVOKE\": \"true\"}");
        assertEquals(4, out.getJSONObject("changes").getJSONObject("ap_invoice").getJSONArray("deleted").size());
        assertEquals(null, out.getJSONArray("calls"));
    }
}
