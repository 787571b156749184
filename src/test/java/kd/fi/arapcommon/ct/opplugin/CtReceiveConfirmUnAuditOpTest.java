/*
 * Checks the receive confirmation unaudit. Write-offs of synced sources are unaudited in their
 * tenant, the sources of synced confirmations get an unaudit operation sync, and a refused
 * write-off unaudit stops the run before any local change.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtReceiveConfirmUnAuditOpTest {
    /**
     * Returns the scenario unrun so a test can change its replies first; every bill is set to
     * billstatus C for the unaudit.
     */
    private static JSONObject unaudit() {
        JSONObject s = Scenarios.load("ct-receive-confirm-op.json");
        s.getJSONObject("run").put("op", "unaudit");
        s.getJSONObject("data").getJSONArray("ar_revcfmbill").forEach(b -> ((JSONObject) b).put("billstatus", "C"));
        return s;
    }

    @Test
    public void unauditReachesTheWriteOffsOfSyncedSourcesThenTheSourcesOfSyncedConfirmations() {
        JSONObject out = Runner.run(unaudit());
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // bill 3 is written off against synced bill 1; bill 4's source is not a synced bill
        assertEquals("t1 /v2/ap/ctDoOperationSync {\"ids\":[6001],\"operateKey\":\"unaudit\",\"entityKey\":\"ar_revcfmbill\"}\n"
            + "t1 /v2/ar/receiveConfirmBillUnAudit {\"srcBillNos\":[\"RC-1\"]}\n"
            + "t2 /v2/ap/ctDoOperationSync {\"ids\":[6002],\"operateKey\":\"unaudit\",\"entityKey\":\"ar_revcfmbill\"}",
            CtReceiveConfirmOpTest.posts(out));
    }

    @Test
    public void aRefusedWriteOffUnauditStopsBeforeTheUnaudit() {
        JSONObject refused = unaudit();
        // Only the write-off unaudit reply is replaced; put keeps the other replies.
        refused.getJSONObject("settings").getJSONObject("replies").put("/v2/ar/receiveConfirmBillUnAudit",
            JSONObject.parseObject("{\"status\": false, \"message\": \"RC-1 is settled\"}"));
        JSONObject out = Runner.run(refused);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertEquals("RC-1 is settled", out.getJSONObject("result").getString("message"));
        // The refused post is the only one, so neither operation sync is sent.
        assertEquals("t1 /v2/ar/receiveConfirmBillUnAudit {\"srcBillNos\":[\"RC-1\"]}", CtReceiveConfirmOpTest.posts(out));
        // The failed run writes no change.
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }
}
