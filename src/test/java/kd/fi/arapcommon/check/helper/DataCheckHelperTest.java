package kd.fi.arapcommon.check.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** A data-check task runs each of its items over the task's org and range and keeps one result per item. */
public class DataCheckHelperTest {

    @Test
    public void runsEachItemAndKeepsItsAbnormalBills() {
        JSONObject out = Scenarios.run("data-check-task.json");
        JSONArray kept = out.getJSONObject("changes").getJSONObject("arap_datacheckresult").getJSONArray("created");
        assertEquals(2, kept.size());
        // the adjusting bill B3 is not checked; B2's amount differs from the member tenant's copy
        JSONObject bus = kept.getJSONObject(0);
        assertEquals("ap_busbill 2 2 1", bus.getString("entity") + " " + bus.getString("execstatus") + " "
                + bus.getString("billcount") + " " + bus.getString("errorcount"));
        JSONObject busRow = bus.getJSONArray("entryentity").getJSONObject(0);
        assertEquals("B2", busRow.getString("billno"));
        assertEquals("ap_busbill（编号：B2）的“应付金额”与租户“t1”的“应付金额”不一致，请检查。\n", busRow.getString("message"));
        // the settle record S2 has no copy in the member tenant
        JSONObject settle = kept.getJSONObject(1);
        assertEquals("2 1", settle.getString("billcount") + " " + settle.getString("errorcount"));
        assertEquals("S2", settle.getJSONArray("entryentity").getJSONObject(0).getString("billno"));
    }

    @Test
    public void marksAnItemThatCannotRunAsFailedAndRunsTheNext() {
        JSONObject s = Scenarios.load("data-check-task.json");
        JSONArray items = s.getJSONObject("data").getJSONArray("arap_datachecktask").getJSONObject(0).getJSONArray("entryentity");
        items.remove(1);
        items.add(0, new JSONObject().fluentPut("id", 90).fluentPut("checkitem", "kd.fi.ar.NoSuchItem").fluentPut("entity", "ap_busbill"));
        JSONArray kept = Runner.run(s).getJSONObject("changes").getJSONObject("arap_datacheckresult").getJSONArray("created");
        assertEquals("3 kd.fi.ar.NoSuchItem", kept.getJSONObject(0).getString("execstatus") + " " + kept.getJSONObject(0).getString("message"));
        assertEquals("2 1", kept.getJSONObject(1).getString("execstatus") + " " + kept.getJSONObject(1).getString("errorcount"));
    }
}
