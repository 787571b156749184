/*
 * Runs the receipt bill amount checks over "rec-bill-check.json". Row unsettled plus settled must
 * add up to the head's receivable amount. The settled local amount must equal settled amount ×
 * direct rate within a tolerance of 1. The untouched fixture passes with no changes.
 */
package kd.fi.arapcommon.check.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class RecBillCheckHelperTest {
    private static final String ERROR = "kd.fi.arapcommon.exception.AmountCheckExecption: ";

    @Test
    public void passesBillsWhoseSettledAmountsAgree() {
        JSONObject out = Scenarios.run("rec-bill-check.json");
        assertNull(out.getString("error"));
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void refusesRowsThatDoNotAddUpOrMissTheRate() {
        JSONObject s = Scenarios.load("rec-bill-check.json");
        // An unsettled amount of 60 makes that row's unsettled + settled differ from the head
        // amount named in the message.
        row(s, 0, 0).put("e_unsettledamt", 60);
        assertEquals(ERROR + "单据REC-001：明细分录的“未结算金额”与“已结算金额”之和不等于表头的“应收金额”。", Runner.run(s).getString("error"));

        s = Scenarios.load("rec-bill-check.json");
        // Expected 50 × 7.2 = 360. The value 358 is 2 away, beyond the tolerance of 1, so the
        // check fails.
        row(s, 1, 0).put("e_settledlocalamt", 358);
        assertEquals(ERROR + "收款单[REC-002]明细分录结算本位币校验失败：计算公式[50 × 7.2(直接标价)]=期望本位币[360.000000]，"
            + "实际本位币[358]，差额[2.000000]，超出容差[1]。", Runner.run(s).getString("error"));
    }

    /**
     * Returns the live cas_recbill row so edits change the scenario before it is run.
     */
    private static JSONObject row(JSONObject s, int bill, int i) {
        return s.getJSONObject("data").getJSONArray("cas_recbill").getJSONObject(bill).getJSONArray("entry").getJSONObject(i);
    }
}
