/*
 * Runs the payable bill amount checks over "finap-bill-check.json". The untouched fixture passes
 * with no changes, and each edit breaks one rule so that the thrown AmountCheckExecption names the
 * bill and the rule. Which rows are checked depends on the org's settle parameter ap_003 in the
 * app params. Settled local amounts are compared against amount times rate within a tolerance. A
 * separate method, checkInvoiceAmountField, checks invoiced amounts.
 */
package kd.fi.arapcommon.check.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class FinApBillCheckHelperTest {
    /**
     * Runner reports a failure as the exception class name, a colon and space, and then the
     * message; this prefix matches that.
     */
    private static final String ERROR = "kd.fi.arapcommon.exception.AmountCheckExecption: ";

    @Test
    public void passesBillsWhoseSettleAndLockAmountsAgree() {
        JSONObject out = Scenarios.run("finap-bill-check.json");
        assertNull(out.getString("error"));
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void checksHeadPlanRowsAndTotalsByTheOrgsSettleParameter() {
        JSONObject s = Scenarios.load("finap-bill-check.json");
        // A head settled amount of 120 is larger than the payable amount, so the head rule fails.
        bill(s, 0).put("settleamount", 120);
        assertEquals(ERROR + "单据AP-001：单据头已结算金额须同应付金额方向一致且不能大于应付金额。", Runner.run(s).getString("error"));

        s = Scenarios.load("finap-bill-check.json");
        row(s, 1, "planentity", 0).fluentPut("plansettledamt", 60).put("unplansettleamt", 140);
        assertEquals(ERROR + "单据AP-002：计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", Runner.run(s).getString("error"));
        // settled by detail rows (ap_003 = 1): plan rows are only summed
        s.getJSONObject("settings").getJSONObject("appParams").getJSONObject("+HKZHSKFXOX").getJSONObject("100").put("ap_003", 1);
        assertNull(Runner.run(s).getString("error"));

        s = Scenarios.load("finap-bill-check.json");
        // Unlocked and locked amounts on the plan row are shifted so their totals no longer match
        // the detail rows' unlocked total.
        row(s, 0, "planentity", 0).fluentPut("unplanlockamt", 90).put("planlockedamt", 10);
        assertEquals(ERROR + "单据AP-001：物料明细未锁定金额合计与计划行未锁定金额合计不一致。", Runner.run(s).getString("error"));
    }

    @Test
    public void settledLocalAmountsMustFollowTheRateWithinTheTolerance() {
        JSONObject s = Scenarios.load("finap-bill-check.json");
        // The expected value is 50 × 7 = 350. At 350.5 the difference equals the 0.5 tolerance and
        // passes; at 351 it is 1 and fails.
        row(s, 1, "detailentry", 0).put("settledamtbase", 350.5);
        assertNull(Runner.run(s).getString("error"));
        row(s, 1, "detailentry", 0).put("settledamtbase", 351);
        assertEquals(ERROR + "财务应付单[AP-002]明细分录结算本位币校验失败：计算公式[50 × 7(直接标价)]=期望本位币[350.000000]，"
            + "实际本位币[351]，差额[1.000000]，超出容差[0.5]。", Runner.run(s).getString("error"));
    }

    @Test
    public void invoicedAmountsMustAddUpPerRowAndToTheHead() {
        JSONObject s = Scenarios.load("finap-bill-check.json");
        s.getJSONObject("run").put("method", "checkInvoiceAmountField");
        assertNull(Runner.run(s).getString("error"));
        // Head uninvoiced amount 50 is not the detail sum. Setting it back to 60 restores the head
        // check, so the next failure comes from a single row.
        bill(s, 0).put("uninvoicedamt", 50);
        assertEquals(ERROR + "“AP-001”：反写异常，明细“未开票应付金额”汇总不等于表头“未开票应付金额”，操作失败。", Runner.run(s).getString("error"));
        bill(s, 0).put("uninvoicedamt", 60);
        row(s, 1, "detailentry", 1).put("e_invoicedamt", 70);
        // The message counts rows from one, so index 1 is reported as row 2; invoiced 70 breaks
        // uninvoiced + invoiced = amount for that row.
        assertEquals(ERROR + "“AP-002”明细第2行反写异常，未开票应付金额+已开票应付金额≠应付金额，操作失败。", Runner.run(s).getString("error"));
    }

    private static JSONObject bill(JSONObject s, int i) {
        return s.getJSONObject("data").getJSONArray("ap_finapbill").getJSONObject(i);
    }

    /**
     * Returns the mutable row so callers can edit the fixture in place before running it.
     */
    private static JSONObject row(JSONObject s, int bill, String entry, int i) {
        JSONArray rows = bill(s, bill).getJSONArray(entry);
        return rows.getJSONObject(i);
    }
}
