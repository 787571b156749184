/*
 * Checks running a GL import scheme that makes opening ar_finarbill bills from account balances of
 * the start period. Each new bill gets a link row in ar_glimportbill, and each run gets one
 * ar_glimportlog record. The first test runs the stored scenario. The second edits one loaded
 * scenario twice: first it sets a stored bill to status A and drops the scheme's first entry, then
 * it removes gl_balance. detailRow flattens fields of a bill's single entry row into one string.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Account 1122's balances replace its earlier opening bill; account 2203's earlier bill is submitted and stays. */
public class GlImportSchemeExecuteOpTest {

    @Test
    public void createsOpeningBillsFromTheStartPeriodsBalancesAndLogsTheRun() {
        JSONObject out = Scenarios.run("gl-import-execute.json");
        JSONObject result = out.getJSONObject("result");
        // One failure makes success false while the two good bills are still created, which the
        // counts in the message reflect: 3 in all, 2 made, 1 failed.
        assertEquals(false, result.getBoolean("success"));
        assertEquals("数据导入共3张，成功2张，失败1张。", result.getString("message"));
        assertEquals("科目编码2203：单据状态为 B，不能执行 delete", result.getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject changes = out.getJSONObject("changes");
        JSONObject bills = changes.getJSONObject("ar_finarbill");
        assertEquals("[\"50\"]", bills.getJSONArray("deleted").toJSONString());
        // the zero balance of customer 6 and the balance of another period give no bill
        JSONArray created = bills.getJSONArray("created");
        assertEquals(2, created.size());
        JSONObject first = created.getJSONObject(0);
        // Five fields are joined with spaces so one assert checks them together; the business date
        // is cut to its first ten characters, the day.
        assertEquals("5 100 P1 AR-000001 2024-03-01", first.getString("asstact") + " " + first.getString("recamount") + " "
                + first.getString("project") + " " + first.getString("billno") + " " + first.getString("bizdate").substring(0, 10));
        assertEquals("7 40", created.getJSONObject(1).getString("asstact") + " " + created.getJSONObject(1).getString("recamount"));
        // one detail row: the entry's line type and material, the amount and the balance's local amount
        assertEquals("1 31 100 700", detailRow(first, "linetype", "e_material", "e_amount", "e_localamt"));

        JSONArray links = changes.getJSONObject("ar_glimportbill").getJSONArray("created");
        // The link's billid equals the new bill's id, so links are written against ids already
        // given to the bills.
        assertEquals(first.getString("id"), links.getJSONObject(0).getString("billid"));
        // The old link 60 is deleted as well.
        assertEquals("[\"60\"]", changes.getJSONObject("ar_glimportbill").getJSONArray("deleted").toJSONString());

        JSONObject log = changes.getJSONObject("ar_glimportlog").getJSONArray("created").getJSONObject(0);
        // The log's progress reads 1, and its first entry counts 2 successes, matching the two
        // created bills.
        assertEquals("1 2", log.getString("progress") + " " + log.getJSONArray("entryentity").getJSONObject(0).getString("succcount"));
        // The log stores the same error text the result reports.
        assertEquals("科目编码2203：单据状态为 B，不能执行 delete", log.getString("errorinfo"));
    }

    @Test
    public void takesCreditBalancesWithTheirSignTurnedAndReportsASchemeWithoutBalances() {
        JSONObject s = Scenarios.load("gl-import-execute.json");
        JSONObject data = s.getJSONObject("data");
        // Only the second stored bill's status is changed; the scheme keeps its other entries.
        data.getJSONArray("ar_finarbill").getJSONObject(1).put("billstatus", "A");
        data.getJSONArray("ar_glimportscheme").getJSONObject(0).getJSONArray("entry").remove(0);
        JSONObject out = Runner.run(s);
        // After the edits one bill is made and none fails.
        assertEquals("数据导入共1张，成功1张，失败0张。", out.getJSONObject("result").getString("message"));
        JSONObject bill = out.getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("created").getJSONObject(0);
        // Customer 5 gets 30, a positive amount taken from a credit balance.
        assertEquals("5 30", bill.getString("asstact") + " " + bill.getString("recamount"));
        // This entry fills e_expenseitem instead of a line type and material; 30 against a local
        // amount of 210 keeps the 1:7 ratio of 100 against 700.
        assertEquals("41 30 210", detailRow(bill, "e_expenseitem", "e_amount", "e_localamt"));

        data.remove("gl_balance");
        JSONObject result = Runner.run(s).getJSONObject("result");
        assertEquals(false, result.getBoolean("success"));
        // With no balances the run fails with one error for the scheme.
        assertEquals("方案所选的科目余额不满足方案条件。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
    }

    /**
     * Asserts the bill has exactly one entry row, then joins the named fields of that row with
     * single spaces. For example, linetype 1 and e_material 31 give "1 31".
     */
    private static String detailRow(JSONObject bill, String... fields) {
        JSONArray rows = bill.getJSONArray("entry");
        assertEquals(1, rows.size());
        StringBuilder values = new StringBuilder();
        for (String field : fields) {
            // The separator is chosen by the builder's length, so an empty first value would also
            // drop the space before the second.
            values.append(values.length() == 0 ? "" : " ").append(rows.getJSONObject(0).getString(field));
        }
        return values.toString();
    }
}
