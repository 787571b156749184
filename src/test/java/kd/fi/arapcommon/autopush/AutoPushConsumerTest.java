/*
 * Feeds single messages to the auto-push consumer through the "auto-push.json" scenario. Each
 * message is acknowledged as "ack " plus its id, whatever the outcome. The message body is a step
 * key: 41 succeeds, 42 fails inside its work, and 43 matches no step. What varies is which rows
 * appear under "changes" and how the arap_asynctx step record is updated.
 */
package kd.fi.arapcommon.autopush;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AutoPushConsumerTest {
    /**
     * Swaps the message and its id in the loaded scenario so one fixture serves every step key;
     * the id is "m-" followed by the key.
     */
    private static JSONObject consume(long pk) {
        JSONObject s = Scenarios.load("auto-push.json");
        s.getJSONObject("run").put("message", pk);
        s.getJSONObject("run").put("messageId", "m-" + pk);
        return Runner.run(s);
    }

    @Test
    public void runsTheStepAndMarksItSuccessful() {
        JSONObject out = Scenarios.run("auto-push.json");
        assertEquals("[\"ack m-41\"]", out.getJSONArray("result").toJSONString());
        JSONObject step = out.getJSONObject("changes").getJSONObject("arap_asynctx").getJSONArray("updated").getJSONObject(0);
        // Updated fields are reported as [before, after] pairs, so the state moves from wait to
        // success.
        assertEquals("[\"wait\",\"success\"]", step.getJSONArray("state").toJSONString());
        assertEquals(true, out.getJSONObject("changes").containsKey("ap_finapbill"));
    }

    @Test
    public void aFailedStepRollsBackItsWorkButKeepsTheFailureRecord() {
        JSONObject out = consume(42);
        assertEquals("[\"ack m-42\"]", out.getJSONArray("result").toJSONString());
        JSONObject changes = out.getJSONObject("changes");
        // The failed step's ap_finapbill work is rolled back, yet its arap_asynctx update
        // survives: the execute count goes from 2 to 3, the state becomes err, and the submit
        // error text is stored.
        assertEquals(false, changes.containsKey("ap_finapbill"));
        JSONObject step = changes.getJSONObject("arap_asynctx").getJSONArray("updated").getJSONObject(0);
        assertEquals("[2,3]", step.getJSONArray("executetimes").toJSONString());
        assertEquals("err", step.getJSONArray("state").getString(1));
        assertEquals(true, step.getJSONArray("errormessage").getString(1).startsWith("submit failed"));
    }

    @Test
    public void anUnknownStepIsAcknowledgedWithoutWork() {
        JSONObject out = consume(43);
        assertEquals("[\"ack m-43\"]", out.getJSONArray("result").toJSONString());
        // An empty changes object means the consumer wrote nothing at all for the unmatched key.
        assertEquals(0, out.getJSONObject("changes").size());
    }
}
