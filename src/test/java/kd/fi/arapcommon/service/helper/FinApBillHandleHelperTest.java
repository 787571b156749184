/*
 * Checks that the payable bill helper writes settled amounts back onto bills, by reading the
 * updated ap_finapbill rows from the runner's output. run() clears the two cached ap_stdconfig
 * keys before each run so each scenario's config is read anew. bill() turns one updated bill into
 * text with its new unsettled and settled amounts and the new unsettled amount of each changed
 * row. FinArBillHandleHelperTest reuses bill() for receivable bills. The failure cases expect an
 * error naming the bill and no ap_finapbill change at all.
 */
package kd.fi.arapcommon.service.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class FinApBillHandleHelperTest {
    @Test
    public void writesSettledAmountsOntoDetailAndPlanRowsAndTheHead() {
        // AP-001 (old version) goes through FinApSettleWBService, AP-002 (new version) through the writer, on its plan row
        JSONArray updated = run(Scenarios.load("finap-bill-handle.json")).getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated");
        // The first bill's detail rows 11 and 12 are written: row 11 drops to 0 and row 12 to 25.
        assertEquals("1001 unsettle 25, settled 75, rows 11:0 12:25", bill(updated.getJSONObject(0), "detailentry", "unsettleamt"));
        // The second bill's amounts land on plan row 25 (unplansettleamt) rather than on a detail
        // row.
        assertEquals("1002 unsettle 10, settled 40, rows 25:10", bill(updated.getJSONObject(1), "planentity", "unplansettleamt"));
    }

    @Test
    public void refusesOverSettlementAndWriteOffReversalOfUnauditedBills() {
        JSONObject s = Scenarios.load("finap-bill-handle.json");
        // args[0] is the list of settle records; raising the second record's totalSettleAmt to 41
        // must fail with an error naming AP-001 and leave every payable bill unchanged.
        s.getJSONObject("run").getJSONArray("args").getJSONArray(0).getJSONObject(1).put("totalSettleAmt", 41);
        JSONObject out = run(s);
        assertTrue(out.getString("error"), out.getString("error").contains("AP-001"));
        assertFalse(out.getJSONObject("changes").containsKey("ap_finapbill"));

        s = Scenarios.load("finap-bill-handle.json");
        s.getJSONObject("data").getJSONArray("ap_finapbill").getJSONObject(1).put("billstatus", "B");
        // With the second bill back in status "B" and unSettleByWriteOff set on args[1], the run
        // must fail naming AP-002 and write nothing.
        s.getJSONObject("run").getJSONArray("args").getJSONObject(1).put("unSettleByWriteOff", true);
        out = run(s);
        assertTrue(out.getString("error"), out.getString("error").contains("AP-002"));
        assertFalse(out.getJSONObject("changes").containsKey("ap_finapbill"));
    }

    private static JSONObject run(JSONObject scenario) {
        // The config cache survives between runs, so these keys are dropped before each one.
        ConfigCache.remove("ap_stdconfig", "allowNewSettleOrgIds");
        ConfigCache.remove("ap_stdconfig", "isNewCustomerUseNewSettle");
        return Runner.run(scenario);
    }

    /** A changed bill: its new unsettled and settled amounts and its changed rows' new unsettled amounts. */
    static String bill(JSONObject bill, String entry, String unsettled) {
        // The entry field is a [before, after] pair; index 1 holds the rows after the change,
        // listed space-separated as id:amount.
        StringBuilder rows = new StringBuilder();
        for (Object r : bill.getJSONArray(entry).getJSONArray(1)) {
            JSONObject row = (JSONObject) r;
            rows.append(rows.length() == 0 ? "" : " ").append(row.getString("id")).append(':').append(row.getBigDecimal(unsettled).stripTrailingZeros().toPlainString());
        }
        // stripTrailingZeros turns 100.00 into 1E+2, so toPlainString is needed to print it as
        // 100.
        return bill.getString("id") + " unsettle " + bill.getJSONArray("unsettleamount").getBigDecimal(1).stripTrailingZeros().toPlainString()
                + ", settled " + bill.getJSONArray("settleamount").getBigDecimal(1).stripTrailingZeros().toPlainString() + ", rows " + rows;
    }
}
