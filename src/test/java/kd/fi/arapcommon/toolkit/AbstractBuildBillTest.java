/*
 * Checks bill building from the ap_buildbilltool record in the build-bill scenario; the run's
 * result is the list of built bills. The second test changes the pricing fields and the run
 * arguments, then switches the method to doOperation to audit saved bills by id.
 */
package kd.fi.arapcommon.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AbstractBuildBillTest {
    @Test
    public void buildsTheSetUpNumberOfBillsAndEntriesFromTheGeneratorRecord() {
        // The tool record yields two bills of two detail rows each; the second bill's org,
        // asstact, payproperty, bill type, due date and rows are checked.
        JSONArray bills = Scenarios.run("build-bill.json").getJSONArray("result");
        assertEquals(2, bills.size());
        JSONObject bill = bills.getJSONObject(1);
        assertEquals(100, bill.getJSONObject("org").getIntValue("id"));
        assertEquals(501, bill.getJSONObject("asstact").getIntValue("id"));
        assertEquals("2001", bill.getJSONObject("payproperty").getString("number"));
        assertEquals(9, bill.getJSONObject("billtypeid").getIntValue("id"));
        assertEquals("2024-05-10 00:00:00", bill.getString("duedate"));
        JSONArray rows = bill.getJSONArray("detailentry");
        assertEquals(2, rows.size());
        assertEquals("12.5", rows.getJSONObject(0).getString("pricetax"));
        assertEquals(3, rows.getJSONObject(1).getIntValue("quantity"));
    }

    @Test
    public void fixesTheOrgWhenGivenDrawsRandomPricesBelowTheMinimumAndAuditsSavedBills() {
        JSONObject s = Scenarios.load("build-bill.json");
        JSONObject tool = s.getJSONObject("data").getJSONArray("ap_buildbilltool").getJSONObject(0);
        // Turning off tax-inclusive pricing and choosing price type 2 makes the row price random,
        // drawn below price_min 5.
        tool.fluentPut("isincludetax", false).fluentPut("pricetype", "2").put("price_min", 5);
        // Setting the second run argument to 300 fixes the org of every built bill to 300.
        s.getJSONObject("run").getJSONArray("args").set(1, 300);
        JSONObject bill = Runner.run(s).getJSONArray("result").getJSONObject(0);
        assertEquals(300, bill.getJSONObject("org").getIntValue("id"));
        int price = bill.getJSONArray("detailentry").getJSONObject(0).getIntValue("price");
        // The drawn price must lie in the range 0 to 4, since it is below the minimum of 5 and not
        // negative.
        assertTrue(price >= 0 && price < 5);

        // doOperation takes a list of saved bill ids, here 1001 and 1002, and both come back as
        // updated.
        s.getJSONObject("run").fluentPut("method", "doOperation").put("args", JSONArray.parseArray("[[1001, 1002]]"));
        JSONArray updated = Runner.run(s).getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated");
        assertEquals(2, updated.size());
        // The first updated bill's billstatus records A followed by C.
        assertEquals("[\"A\",\"C\"]", updated.getJSONObject(0).getJSONArray("billstatus").toJSONString());
        assertEquals("1002", updated.getJSONObject(1).getString("id"));
    }
}
