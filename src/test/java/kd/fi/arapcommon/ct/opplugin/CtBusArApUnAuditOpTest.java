/*
 * Checks the shared bus unaudit base on ar_busbill and ap_busbill. On the group tenant, unauditing
 * three bills updates them and sends one ctDoOperationSync post per tenant, holding the source ids
 * of that tenant's bills. On child tenant t1 a single post goes to grp with a downstream id. A run
 * with the cross-tenant option sends nothing. A refusal fails the whole unaudit, with no bill
 * passing and no change kept.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** CtBusArUnAuditOp and CtBusApUnAuditOp share this base and differ only in the entity they name. */
public class CtBusArApUnAuditOpTest {
    /**
     * Returns the first recorded post to the given tenant, so the test does not depend on the
     * order of posts to several tenants. If there is none, it fails and prints the full call list.
     */
    private static JSONObject post(JSONArray calls, String tenant) {
        for (int i = 0; i < calls.size(); i++) {
            if (tenant.equals(calls.getJSONObject(i).getString("tenant"))) {
                return calls.getJSONObject(i);
            }
        }
        throw new AssertionError("no post to " + tenant + " in " + calls);
    }

    @Test
    public void groupTenantSendsEachTenantTheSourceIdsOfItsUnauditedBills() {
        JSONObject out = Scenarios.run("ct-bus-unaudit.json");
        assertEquals("[1,2,3]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(3, out.getJSONObject("changes").getJSONObject("ar_busbill").getJSONArray("updated").size());
        JSONArray calls = out.getJSONArray("calls");
        // Two posts cover the three bills: t1 gets 9001 and 9002, and t2 gets 9003.
        assertEquals(2, calls.size());
        JSONObject t1 = post(calls, "t1");
        assertEquals("/v2/ap/ctDoOperationSync", t1.getString("url"));
        assertEquals("{\"ids\":[9001,9002],\"operateKey\":\"unaudit\",\"entityKey\":\"ar_busbill\"}", t1.getJSONObject("body").toJSONString());
        assertEquals("[9003]", post(calls, "t2").getJSONObject("body").getJSONArray("ids").toJSONString());
    }

    @Test
    public void childTenantSendsTheGroupTheDownstreamIdsOfLocalAdjustedSelfWriteOffs() {
        JSONObject s = Scenarios.load("ct-bus-unaudit.json");
        // Switches to child tenant t1 with account 11 and unaudits ap_busbill bills 4 to 7.
        s.getJSONObject("context").fluentPut("tenantId", "t1").fluentPut("tenantCode", "t1").put("accountId", "11");
        s.getJSONObject("run").fluentPut("entity", "ap_busbill").put("ids", new int[] {4, 5, 6, 7});
        JSONObject out = Runner.run(s);
        assertEquals("[4,5,6,7]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        // All four bills unaudit, but only downstream id 40 is sent to grp.
        assertEquals("{\"ids\":[40],\"operateKey\":\"unaudit\",\"entityKey\":\"ap_busbill\"}", post(calls, "grp").getJSONObject("body").toJSONString());
    }

    @Test
    public void skipsTheSyncForACrossTenantCallAndFailsTheUnauditWhenATenantRefuses() {
        JSONObject fromApi = Scenarios.load("ct-bus-unaudit.json");
        fromApi.getJSONObject("run").put("option", JSONObject.parseObject("{\"IS_FROM_CT_API_INVOKE\": \"true\"}"));
        JSONObject out = Runner.run(fromApi);
        assertEquals("[1,2,3]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject refused = Scenarios.load("ct-bus-unaudit.json");
        // putAll merges the refusal into the existing replies instead of replacing them.
        refused.getJSONObject("settings").getJSONObject("replies").putAll(JSONObject.parseObject(
            "{\"/v2/ap/ctDoOperationSync\": {\"status\": false, \"message\": \"bill 9003 is locked\"}}"));
        out = Runner.run(refused);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertEquals("bill 9003 is locked", out.getJSONObject("result").getString("message"));
        // The failure is all-or-nothing: no pk succeeds, even though the refusal names only bill
        // 9003.
        assertEquals("[]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }
}
