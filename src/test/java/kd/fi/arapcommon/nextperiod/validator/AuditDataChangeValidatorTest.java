/*
 * Checks the audit-time check that a bill's dates still match the copy the page loaded, using the
 * audit-data-change scenario. The first test runs the scenario as stored and reads the result and
 * the updates recorded for ap_finapbill. The second test passes its own page copies of the bills
 * under the run's objects key. It then runs the same copies as ar_revcfmbill, renaming that
 * entity's key in meta, data and the operation settings and pointing the run at it.
 */
package kd.fi.arapcommon.nextperiod.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AuditDataChangeValidatorTest {
    @Test
    public void refusesToAuditABillWhoseDatesChangedSinceThePageLoadedIt() {
        JSONObject out = Scenarios.run("audit-data-change.json");
        JSONObject result = out.getJSONObject("result");
        assertEquals("[201]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(202L, result.getJSONArray("errors").getJSONObject(0).getLongValue("pk"));
        assertEquals("数据已发生变化，请刷新页面。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        // Only bill 201 passed, and exactly one ap_finapbill row is updated, so the refused bill
        // writes nothing.
        assertEquals(1, out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated").size());
    }

    @Test
    public void comparesDaysNotTimesAndFlagsADateOnlyOneSideHas() {
        // Bill 201's copy has a time, 18:30, on its book date and still passes, so days are
        // compared. Bills 202 and 203 both lack a due date on the page, yet only 202 fails: that
        // is the case of a date only one side has.
        JSONArray page = JSONArray.parseArray("["
            + "{\"id\": 201, \"billstatus\": \"B\", \"bookdate\": \"2024-02-01 18:30:00\", \"bizdate\": \"2024-01-20\", \"duedate\": \"2024-03-01\"},"
            + "{\"id\": 202, \"billstatus\": \"B\", \"bookdate\": \"2024-02-01\", \"bizdate\": \"2024-01-20\", \"duedate\": null},"
            + "{\"id\": 203, \"billstatus\": \"B\", \"bookdate\": \"2024-02-01\", \"bizdate\": \"2024-01-20\", \"duedate\": null}]");
        JSONObject result = Scenarios.runWith("audit-data-change.json", "objects", page).getJSONObject("result");
        assertEquals("[201,203]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(202L, result.getJSONArray("errors").getJSONObject(0).getLongValue("pk"));

        // a revenue confirmation bill has no due date to compare
        JSONObject s = Scenarios.load("audit-data-change.json");
        for (String part : new String[] {"meta", "data"}) {
            // Meta and data are both keyed by entity, so each entry is moved to the new key.
            s.getJSONObject(part).put("ar_revcfmbill", s.getJSONObject(part).remove("ap_finapbill"));
        }
        JSONObject ops = s.getJSONObject("settings").getJSONObject("operations");
        // The operation settings are keyed by entity too and move the same way.
        ops.put("ar_revcfmbill", ops.remove("ap_finapbill"));
        s.getJSONObject("run").put("entity", "ar_revcfmbill");
        s.getJSONObject("run").put("objects", page);
        // With no due date to compare, all three copies pass, 202 included.
        assertEquals("[201,202,203]", Runner.run(s).getJSONObject("result").getJSONArray("successPkIds").toJSONString());
    }
}
