/*
 * Checks the auto-settlement record query. The result gives one row per settlement entry, with the
 * bill number, its total settled amount, the paired bill and two paired amounts. The rows are
 * limited to the asked bills and days. Without bill numbers or dates, every auto settlement is
 * returned. An entity outside the settle-record whitelist is refused.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtGetAutoSettleRecordApiControllerTest {
    /**
     * Writes each row as billno, totalsettleamt, asstBillNum, asstSettleAmt and
     * asstSettleAmtLocal, one line per row, so a whole result compares as one string.
     */
    private static String rows(JSONObject out) {
        StringBuilder text = new StringBuilder();
        for (Object o : out.getJSONObject("result").getJSONArray("data")) {
            JSONObject r = (JSONObject) o;
            text.append(r.getString("billno")).append(' ').append(r.getString("totalsettleamt")).append(' ').append(r.getString("asstBillNum"))
                .append(' ').append(r.getString("asstSettleAmt")).append(' ').append(r.getString("asstSettleAmtLocal")).append('\n');
        }
        return text.toString();
    }

    @Test
    public void givesOneRowPerEntryOfTheAutoSettlementsOfTheAskedBillsAndDays() {
        JSONObject out = Scenarios.run("ct-get-auto-settle-record.json");
        // AP-1 gives two rows because its settlement has two entries, PAY-1 and PAY-2; both rows
        // repeat the total of 100, which splits as 60 + 40.
        assertEquals("AP-1 100 PAY-1 60 60\nAP-1 100 PAY-2 40 40\nAP-2 30 PAY-3 30 30\n", rows(out));
    }

    @Test
    public void withoutBillNumbersOrDatesEveryAutoSettlementCounts() {
        // selectParam is a nested JSON string that holds only the entity name, so no filter
        // applies. Two more rows, AP-1 7 and AP-3 9, join the three of the default run.
        JSONObject out = Scenarios.runWith("ct-get-auto-settle-record.json", "params",
            JSONObject.parseObject("{\"selectParam\": \"{\\\"entityName\\\":\\\"ap_settlerecord\\\"}\"}"));
        JSONArray data = out.getJSONObject("result").getJSONArray("data");
        assertEquals(5, data.size());
        assertEquals("AP-1 100 PAY-1 60 60\nAP-1 100 PAY-2 40 40\nAP-2 30 PAY-3 30 30\nAP-1 7 PAY-5 7 7\nAP-3 9 PAY-6 9 9\n", rows(out));
    }

    @Test
    public void refusesAnEntityOutsideTheSettleRecordWhitelist() {
        // ap_finapbill is refused with ctSettleRecordWhitelistDenied, a different code from the
        // entity whitelist of the other controllers, and no data is returned.
        JSONObject out = Scenarios.runWith("ct-get-auto-settle-record.json", "params",
            JSONObject.parseObject("{\"selectParam\": \"{\\\"entityName\\\":\\\"ap_finapbill\\\"}\"}"));
        JSONObject result = out.getJSONObject("result");
        assertEquals(false, result.getBoolean("status"));
        assertEquals("ctSettleRecordWhitelistDenied", result.getString("errorCode"));
        assertEquals(null, result.get("data"));
    }
}
