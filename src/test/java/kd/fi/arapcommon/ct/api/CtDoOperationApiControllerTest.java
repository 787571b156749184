/*
 * Checks the operation controllers through the ct-do-operation scenario. The default run must
 * audit bill 5001 from status B to C. The other tests refuse, in turn, an unlisted entity, an
 * unlisted operation, a locked bill and an operation that fails. The premium endpoint must apply
 * the operation to the premium bill of the sources, not to the sources themselves. A failure
 * always leaves changes empty, so nothing is half applied.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtDoOperationApiControllerTest {
    /**
     * Loads the scenario and replaces path, params and settings before running, so one scenario
     * serves both endpoints and lets a test add data locks.
     */
    private static JSONObject call(String path, String params, String settings) {
        JSONObject s = Scenarios.load("ct-do-operation.json");
        s.getJSONObject("run").put("path", path);
        s.getJSONObject("run").put("params", JSONObject.parseObject(params));
        s.put("settings", JSONObject.parseObject(settings));
        return Runner.run(s);
    }

    @Test
    public void runsTheOperationOnTheBillsNotYetInItsTargetStatus() {
        JSONObject out = Scenarios.run("ct-do-operation.json");
        assertEquals(true, out.getJSONObject("result").getBoolean("status"));
        assertEquals("[5001]", out.getJSONObject("result").getJSONObject("data").getJSONArray("successPkIds").toJSONString());
        // The single update of billstatus from B to C on 5001 is both the success list and the
        // whole set of changes.
        assertEquals("{\"ar_finarbill\":{\"updated\":[{\"id\":\"5001\",\"billstatus\":[\"B\",\"C\"]}]}}", out.getJSONObject("changes").toJSONString());
    }

    @Test
    public void refusesUnlistedEntitiesAndOperationsLockedSubmitsAndFailedOperations() {
        // ap_invoice fails the entity whitelist; the next call passes it, but close then fails the
        // operation whitelist, giving a different code.
        JSONObject out = call("/ctDoOperationSync", "{\"entityKey\": \"ap_invoice\", \"operateKey\": \"audit\", \"ids\": [5001]}", "{}");
        assertEquals("ctEntityKeyWhitelistDenied", out.getJSONObject("result").getString("errorCode"));
        out = call("/ctDoOperationSync", "{\"entityKey\": \"ar_finarbill\", \"operateKey\": \"close\", \"ids\": [5001]}", "{}");
        assertEquals("ctOperateKeyWhitelistDenied", out.getJSONObject("result").getString("errorCode"));

        // AR-3 is still saved while another session submits it, so it cannot be taken back
        out = call("/ctDoOperationSync", "{\"entityKey\": \"ar_finarbill\", \"operateKey\": \"unsubmit\", \"ids\": [5001, 5003]}",
            "{\"dataLocks\": [{\"entity\": \"ar_finarbill\", \"id\": \"5003\", \"op\": \"submit\"}]}");
        assertEquals("ctDoOperationSync_004", out.getJSONObject("result").getString("errorCode"));
        assertTrue(out.getJSONObject("result").getString("message").contains("AR-3"));
        assertEquals("{}", out.getJSONObject("changes").toJSONString());

        // unaudit on 5001 fails with the same code and no change, with no lock involved.
        out = call("/ctDoOperationSync", "{\"entityKey\": \"ar_finarbill\", \"operateKey\": \"unaudit\", \"ids\": [5001]}", "{}");
        assertEquals("ctDoOperationSync_004", out.getJSONObject("result").getString("errorCode"));
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }

    @Test
    public void premiumOperationRunsOnThePremiumBillsOfTheSources() {
        // Sources 5001 and 5002 are sent, but the update lands on bill 7001 of ap_finapbill.
        JSONObject out = call("/ctDoPremiumOpSync", "{\"entityKey\": \"ap_finapbill\", \"operateKey\": \"audit\", \"ids\": [5001, 5002]}", "{}");
        assertEquals(true, out.getJSONObject("result").getBoolean("status"));
        assertEquals("{\"ap_finapbill\":{\"updated\":[{\"id\":\"7001\",\"billstatus\":[\"B\",\"C\"]}]}}", out.getJSONObject("changes").toJSONString());

        // ar_finarbill is accepted by the plain endpoint above but refused here, so the two
        // endpoints accept different entities.
        out = call("/ctDoPremiumOpSync", "{\"entityKey\": \"ar_finarbill\", \"operateKey\": \"audit\", \"ids\": [5001]}", "{}");
        assertEquals("ctEntityKeyWhitelistDenied", out.getJSONObject("result").getString("errorCode"));
    }
}
