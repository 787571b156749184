/*
 * Checks the child-to-group op sync on an ap_invoice submit. On child tenant t1 every bill submits
 * and one ctDoOperationSync post asks grp to submit downstream bill 9004. Run on grp, or with the
 * cross-tenant option, nothing is posted. CtReceiveConfirmOpTest.posts renders the posts as
 * tenant, url and body text, and gives an empty string when none were made.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtChildTenantOpSyncToGroupTest {
    /**
     * Builds and runs a submit on the given tenant, with account 11 for t1 and 1 otherwise. The
     * option must be JSON text, because it is parsed with no null check, unlike in the delete
     * helper.
     */
    private static JSONObject submit(String tenant, String option) {
        JSONObject s = Scenarios.load("ct-ap-invoice-op.json");
        s.getJSONObject("context").put("tenantId", tenant);
        s.getJSONObject("context").put("accountId", "t1".equals(tenant) ? "11" : "1");
        s.getJSONObject("settings").getJSONObject("operations").put("ap_invoice",
            JSONObject.parseObject("{\"submit\": [\"kd.fi.arapcommon.ct.opplugin.CtChildTenantOpSyncToGroup\"]}"));
        s.getJSONObject("run").put("op", "submit");
        s.getJSONObject("run").put("option", JSONObject.parseObject(option));
        s.getJSONObject("data").getJSONArray("ap_invoice").forEach(b -> ((JSONObject) b).put("billstatus", "A"));
        return Runner.run(s);
    }

    @Test
    public void childSubmitAsksTheGroupToSubmitTheDownstreamBillsOfItsOwnBills() {
        JSONObject out = submit("t1", "{}");
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // bill 3 came from the group (21) and is left out; bill 4 is the child's own bill, linked to 9004
        assertEquals("grp /v2/ap/ctDoOperationSync {\"ids\":[9004],\"operateKey\":\"submit\",\"entityKey\":\"ap_invoice\"}",
            CtReceiveConfirmOpTest.posts(out));
    }

    @Test
    public void theGroupAndCrossTenantCallsSendNothing() {
        assertEquals("", CtReceiveConfirmOpTest.posts(submit("grp", "{}")));
        assertEquals("", CtReceiveConfirmOpTest.posts(submit("t1", "{\"IS_FROM_CT_API_INVOKE\": \"true\"}")));
    }
}
