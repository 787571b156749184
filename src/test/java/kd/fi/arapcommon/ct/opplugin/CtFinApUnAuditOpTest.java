/*
 * Checks the finance payable bill unaudit, which first unaudits write-offs of synced sources and
 * then syncs plain and premium bills. It also covers the ctSyncOp option, a child tenant, and a
 * refused premium sync. The local posts helper writes one line per call with the tenant, the url,
 * and either the body's srcBillNos or its ids.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtFinApUnAuditOpTest {
    /**
     * Unlike CtReceiveConfirmOpTest.posts, this helper keeps log order, includes every kind of
     * call, and returns an empty string when the run has no calls array.
     */
    private static String posts(JSONObject out) {
        JSONArray calls = out.getJSONArray("calls");
        StringBuilder b = new StringBuilder();
        for (int i = 0; calls != null && i < calls.size(); i++) {
            JSONObject c = calls.getJSONObject(i);
            b.append(c.getString("tenant")).append(' ').append(c.getString("url")).append(' ')
                .append(c.getJSONObject("body").getOrDefault("srcBillNos", c.getJSONObject("body").get("ids"))).append('\n');
        }
        return b.toString();
    }

    @Test
    public void unauditReachesWriteOffsOfSyncedSourcesThenSyncsPlainAndPremiumBills() {
        JSONObject out = Scenarios.run("ct-finap-unaudit.json");
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // All four bills are written back as updated rows.
        assertEquals(4, out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated").size());
        assertEquals("t1 /v2/ap/finApWriteOffUnAudit [\"AP-10\"]\n"
            + "t1 /v2/ap/ctDoOperationSync [7003]\n"
            + "t2 /v2/ap/ctDoPremiumOpSync [7010]\n", posts(out));
    }

    @Test
    public void skipsTheSyncWhenAskedOrOnAChildTenantAndFailsWhenThePremiumTenantRefuses() {
        JSONObject synced = Scenarios.load("ct-finap-unaudit.json");
        // With ctSyncOp set to the string "true", the write-off unaudit is still posted but both
        // op syncs are skipped.
        synced.getJSONObject("run").put("option", JSONObject.parseObject("{\"ctSyncOp\": \"true\"}"));
        assertEquals("t1 /v2/ap/finApWriteOffUnAudit [\"AP-10\"]\n", posts(Runner.run(synced)));

        JSONObject child = Scenarios.load("ct-finap-unaudit.json");
        // Only the tenant is changed to t1, which is enough to make the run a child that posts
        // nothing.
        child.getJSONObject("context").put("tenantId", "t1");
        JSONObject out = Runner.run(child);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals("", posts(out));

        JSONObject refused = Scenarios.load("ct-finap-unaudit.json");
        // putAll overlays only the premium sync reply and leaves the scenario's other replies in
        // place.
        refused.getJSONObject("settings").getJSONObject("replies").putAll(JSONObject.parseObject(
            "{\"/v2/ap/ctDoPremiumOpSync\": {\"status\": false, \"message\": \"7010 is settled\"}}"));
        JSONObject result = Runner.run(refused);
        assertEquals(false, result.getJSONObject("result").getBoolean("success"));
        assertEquals("“多租户协同”调用目标单据操作失败：7010 is settled", result.getJSONObject("result").getString("message"));
        // The refusal discards every local change, so changes is an empty object.
        assertEquals("{}", result.getJSONObject("changes").toJSONString());
    }
}
