/*
 * Runs the settle task over the settle-task scenario and checks what it leaves behind. This covers
 * the ap_settlerecord it creates, the settle sequence it writes into the console page cache, the
 * viewcurrent control it shows, and the order of progress, metrics and task-data calls it reports.
 * The variants empty the main page's cache, empty the console's asstbill list, or point the job at
 * a closed page.
 */
package kd.fi.arapcommon.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class SettleTaskTest {
    /** The system config is cached across runs; these tests set these keys. */
    @Before
    @After
    public void forgetConfig() {
        // Clearing the key both before and after each test stops a value cached by one run from
        // changing the outcome of the next.
        ConfigCache.remove("ap_stdconfig", "manualSettleService.appaysettle");
    }

    @Test
    public void settlesTheConsolesBillsAndLeavesTheSettleSequenceForTheNotice() {
        JSONObject out = Scenarios.run("settle-task.json");
        JSONObject record = out.getJSONObject("changes").getJSONObject("ap_settlerecord").getJSONArray("created").getJSONObject(0);
        // The created record is bill AP-1 with a total settled amount of 100 and settle sequence
        // 1.
        assertEquals("AP-1 100 seq 1", record.getString("billno") + " " + record.getString("totalsettleamt") + " seq " + record.getString("settleseq"));
        JSONObject console = out.getJSONObject("result").getJSONObject("console");
        // the task's own key, and the shared key because the main page waits for this job
        assertEquals("[1] [1]", console.getJSONObject("pageCache").getString("task-1") + " " + console.getJSONObject("pageCache").getString("settleseq"));
        assertEquals(true, console.getJSONObject("controls").getJSONObject("viewcurrent").getBooleanValue("visible"));
        assertEquals(1, console.getIntValue("formActionsSent"));
        // Progress first goes to 30, then a metrics call named fi_arap_full_settle is made, then
        // the task data is written, and finally progress reaches 100.
        assertEquals("taskProgress 30, bizMetrics fi_arap_full_settle, taskData, taskProgress 100", calls(out));
    }

    @Test
    public void onlyTheTaskKeyWhenTheMainPageDoesNotWaitAndNothingWhenNothingSettles() {
        JSONObject s = Scenarios.load("settle-task.json");
        // An empty main-page cache means the main page is not waiting for this job, so only the
        // task's own key is written and settleseq stays absent.
        s.getJSONObject("run").getJSONObject("mainPage").getJSONObject("pageCache").clear();
        JSONObject cache = Runner.run(s).getJSONObject("result").getJSONObject("console").getJSONObject("pageCache");
        assertEquals("[1]", cache.getString("task-1"));
        assertNull(cache.getString("settleseq"));

        s = Scenarios.load("settle-task.json");
        // With no asstbill rows nothing settles, and not even the task key is written.
        s.getJSONObject("data").getJSONArray("ap_settleconsole").getJSONObject(0).put("asstbill", new JSONArray());
        cache = Runner.run(s).getJSONObject("result").getJSONObject("console").getJSONObject("pageCache");
        assertNull(cache.getString("task-1"));
    }

    @Test
    public void aClosedConsolePageEndsTheJobWithoutSettling() {
        // A pageId of closed names a console page that is no longer open. The job ends without
        // error and without data changes, reporting only task data and progress 100.
        JSONObject out = Scenarios.runWith("settle-task.json", "params", JSONObject.parseObject("{\"jobId\": \"job-1\", \"pageId\": \"closed\"}"));
        assertNull(out.getString("error"));
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
        assertEquals("taskData, taskProgress 100", calls(out));
    }

    /**
     * Flattens the reported calls into one comparable line: each call name, followed by its
     * percent and its name when present, for example "taskProgress 30" or "bizMetrics
     * fi_arap_full_settle".
     */
    private static String calls(JSONObject out) {
        List<String> calls = new ArrayList<>();
        for (Object c : out.getJSONArray("calls")) {
            JSONObject call = (JSONObject) c;
            calls.add(call.getString("call") + (call.containsKey("percent") ? " " + call.getString("percent") : "") + (call.containsKey("name") ? " " + call.getString("name") : ""));
        }
        return String.join(", ", calls);
    }
}
