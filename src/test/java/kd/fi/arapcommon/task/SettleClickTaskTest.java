/*
 * Runs the settle-click task through the settle-click-task scenario. When the settle task has
 * ended and produced records, it opens ap_settlerecord filtered by settle sequence and org, and
 * clears the task. When no record was made, it shows a message instead. While the task still runs,
 * it opens the progress form modally and keeps the task. If the parent page is gone, it reports
 * that the progress form cannot be opened.
 */
package kd.fi.arapcommon.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class SettleClickTaskTest {
    @Test
    public void anEndedSettleTaskOpensTheRecordsOfItsSettlement() {
        JSONObject result = Scenarios.run("settle-click-task.json").getJSONObject("result");
        JSONObject list = result.getJSONObject("console").getJSONArray("shownForms").getJSONObject(0);
        // The three parts are joined into one string so a single assert checks the form id, settle
        // sequence [1,2] and org 100.
        assertEquals("ap_settlerecord [1,2] 100", list.getString("billFormId") + " " + list.getJSONObject("customParams").getString("settleseq") + " "
            + list.getJSONObject("customParams").getString("org"));
        assertEquals(true, result.getBooleanValue("clearTask"));
        // Opening the records sends exactly one form action to the console page.
        assertEquals(1, result.getJSONObject("console").getIntValue("formActionsSent"));
    }

    @Test
    public void otherwiseItTellsWhyOrShowsTheProgress() {
        JSONObject s = Scenarios.load("settle-click-task.json");
        // task-2 has ended without a settle record, so the message reads that this settlement
        // generated no settlement records.
        s.getJSONObject("run").put("taskId", "task-2");
        assertEquals("本次结算未生成结算记录。", Runner.run(s).getJSONObject("result").getJSONObject("main").getJSONArray("messages").getJSONObject(0).getString("text"));

        // The same task marked as still running gets the task-progress form for task-2, and the
        // task is kept.
        s.getJSONObject("run").put("taskEnd", false);
        JSONObject result = Runner.run(s).getJSONObject("result");
        JSONObject progress = result.getJSONObject("console").getJSONArray("shownForms").getJSONObject(0);
        assertEquals("sch_taskprogress Modal task-2", progress.getString("formId") + " " + progress.getString("showType") + " "
            + progress.getJSONObject("customParams").getString("sch_taskid"));
        assertEquals(false, result.getBooleanValue("clearTask"));

        // Without a parent page there is nowhere to show the progress form, so the message says
        // the task page is closed.
        s.getJSONObject("run").remove("parentPage");
        assertEquals("任务页面已关闭，无法打开进度界面。", Runner.run(s).getJSONObject("result").getJSONObject("main").getJSONArray("messages").getJSONObject(0).getString("text"));
    }
}
