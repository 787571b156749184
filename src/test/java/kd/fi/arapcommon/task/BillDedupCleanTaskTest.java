/*
 * Runs the bill-dedup cleanup task against the bill-dedup scenario and counts the rows left in
 * T_ARAP_BILL_DEDUP of the ar database. A run that fails on a non-numeric days window still finds
 * two rows there, so the scenario starts with two.
 */
package kd.fi.arapcommon.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class BillDedupCleanTaskTest {
    /**
     * Builds a task run for the cleanup task. A null days gives empty params, and the test expects
     * that to leave the same single row as a 30-day window. Any other value is passed as the days
     * string.
     */
    private static JSONObject clean(String days) {
        JSONObject s = Scenarios.load("bill-dedup.json");
        s.put("run", JSON.parseObject("{\"kind\":\"task\",\"class\":\"kd.fi.arapcommon.task.BillDedupCleanTask\"}"));
        s.getJSONObject("run").put("params", JSON.parseObject(days == null ? "{}" : "{\"days\":\"" + days + "\"}"));
        return Runner.run(s);
    }

    @Test
    public void deletesOnlyRowsOlderThanTheWindow() {
        JSONObject out = clean("30");
        assertEquals("done", out.getString("result"));
        assertEquals(1, out.getJSONObject("sql").getJSONObject("ar").getJSONArray("T_ARAP_BILL_DEDUP").size());
        // The surviving row is the one for source bill 9002, the only row inside the 30-day
        // window.
        assertEquals(9002L, out.getJSONObject("sql").getJSONObject("ar").getJSONArray("T_ARAP_BILL_DEDUP").getJSONObject(0).getLongValue("FSRCBILLID"));
        assertEquals(1, clean(null).getJSONObject("sql").getJSONObject("ar").getJSONArray("T_ARAP_BILL_DEDUP").size());
    }

    @Test
    public void aNonNumericWindowDeletesNothing() {
        JSONObject out = clean("abc");
        // The parse failure comes back as the run's error, and both rows stay in place.
        assertEquals(true, out.getString("error").contains("NumberFormatException"));
        assertEquals(2, out.getJSONObject("sql").getJSONObject("ar").getJSONArray("T_ARAP_BILL_DEDUP").size());
    }
}
