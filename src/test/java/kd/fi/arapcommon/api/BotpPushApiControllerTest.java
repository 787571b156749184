/*
 * Exercises the push endpoint on botp-push.json. A plain run creates payment bills with row links
 * back to their sources. Other runs change one field of the inner request to force refusals.
 */
package kd.fi.arapcommon.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class BotpPushApiControllerTest {
    /**
     * Edits run.params.params, the request nested inside the run section's params, then runs the
     * edited scenario.
     */
    private static JSONObject push(String key, Object value) {
        JSONObject s = Scenarios.load("botp-push.json");
        s.getJSONObject("run").getJSONObject("params").getJSONObject("params").put(key, value);
        return Runner.run(s);
    }

    @Test
    public void pushesAndSavesOneTargetPerSourceBillWithLinks() {
        JSONObject out = Scenarios.run("botp-push.json");
        assertEquals("[\"1000001\",\"1000004\"]", out.getJSONObject("result").getJSONObject("data").getJSONArray("target_bill_ids").toJSONString());
        JSONArray created = out.getJSONObject("changes").getJSONObject("cas_paybill").getJSONArray("created");
        assertEquals(2, created.size());
        assertEquals(300, created.getJSONObject(0).getIntValue("actpayamt"));
        // Reads the first link of the second row of the first created bill; its source row id is
        // 2002.
        JSONObject link = created.getJSONObject(0).getJSONArray("entry").getJSONObject(1).getJSONArray("entry_lk").getJSONObject(0);
        assertEquals(2002L, link.getLongValue("entry_lk_sid"));
    }

    @Test
    public void refusesUnlistedTargetAndMissingSources() {
        JSONObject wrongTarget = push("targetEntity", "cas_payapply");
        assertEquals("botp_push_error", wrongTarget.getJSONObject("result").getString("errorCode"));
        // A refused target must leave the change set empty, so nothing is saved before the check
        // fails.
        assertEquals(0, wrongTarget.getJSONObject("changes").size());
        JSONObject missing = push("sourceBillIds", "1009");
        assertEquals("botp_push_error", missing.getJSONObject("result").getString("errorCode"));
        assertEquals(true, missing.getJSONObject("result").getString("message").contains("1009"));
    }
}
