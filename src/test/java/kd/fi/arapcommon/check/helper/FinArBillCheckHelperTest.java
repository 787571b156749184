/*
 * Runs the receivable bill amount checks over "finar-bill-check.json". By default detail rows are
 * checked, along with the detail and plan-row totals. Setting ar_003 to 2 for org 100 switches to
 * the plan-row rules. Settled local amounts under an indirect rate are divided by the rate, within
 * a tolerance of 1.
 */
package kd.fi.arapcommon.check.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class FinArBillCheckHelperTest {
    private static final String ERROR = "kd.fi.arapcommon.exception.AmountCheckExecption: ";

    @Test
    public void passesBillsWhoseSettleAndLockAmountsAgree() {
        JSONObject out = Scenarios.run("finar-bill-check.json");
        assertNull(out.getString("error"));
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void checksDetailRowsByDefaultAndTotalsOfOpenBills() {
        JSONObject s = Scenarios.load("finar-bill-check.json");
        // Settled 50 with unsettled -10 puts the unsettled amount against the receivable's
        // direction.
        row(s, 0, "entry", 1).fluentPut("e_settledamt", 50).put("e_unsettleamt", -10);
        assertEquals(ERROR + "单据AR-001：明细分录未结算金额须同应收金额方向一致且不能大于应收金额。", Runner.run(s).getString("error"));

        s = Scenarios.load("finar-bill-check.json");
        row(s, 0, "planentity", 0).put("unplansettleamt", 90);
        assertEquals(ERROR + "单据AR-001：物料明细未结算金额合计与计划行未结算金额合计不一致。", Runner.run(s).getString("error"));
        // settled by plan rows (ar_003 = 2) the same plan row now fails its own rule first
        s.put("settings", JSONObject.parseObject("{\"appParams\": {\"/BBRH+122=39\": {\"100\": {\"ar_003\": 2}}}}"));
        assertEquals(ERROR + "单据AR-001：计划行分录的“未结算金额”与“已结算金额”之和不等于“应收金额”。", Runner.run(s).getString("error"));
    }

    @Test
    public void settledLocalAmountsDivideByAnIndirectRate() {
        JSONObject s = Scenarios.load("finar-bill-check.json");
        // Indirect rate: 80 ÷ 0.5 = 160. A value of 161 is within the tolerance of 1, while 40
        // misses by 120.
        row(s, 1, "entry", 0).put("e_settledlocalamt", 161);
        assertNull(Runner.run(s).getString("error"));
        row(s, 1, "entry", 0).put("e_settledlocalamt", 40);
        assertEquals(ERROR + "财务应收单[AR-002]明细分录结算本位币校验失败：计算公式[80 ÷ 0.5(间接标价)]=期望本位币[160.000000]，"
            + "实际本位币[40]，差额[120.000000]，超出容差[1]。", Runner.run(s).getString("error"));
    }

    private static JSONObject row(JSONObject s, int bill, String entry, int i) {
        return s.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(bill).getJSONArray(entry).getJSONObject(i);
    }
}
