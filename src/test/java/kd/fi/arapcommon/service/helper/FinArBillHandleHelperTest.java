/*
 * Checks that the receivable bill helper writes settlement and its reversal onto ar_finarbill
 * entries, reading the updated bills from the runner's output. The text form comes from
 * FinApBillHandleHelperTest.bill(), here with the "entry" rows and their e_unsettleamt. run()
 * clears the two cached ap_stdconfig keys before each run so config from one scenario is not
 * reused by the next. The failure cases expect an error naming AR-001 and no receivable bill
 * change.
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

public class FinArBillHandleHelperTest {
    @Test
    public void writesAssistantSideSettlementAndReversalOntoEntries() {
        // AR-001 (old version) gets 55 back through FinArSettleWBService, AR-002 (new version) is settled by the writer
        JSONArray updated = run(Scenarios.load("finar-bill-handle.json")).getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("updated");
        // AR-001 is reversed: its unsettled amount rises to 75 and its rows end at 60 and 15.
        assertEquals("3001 unsettle 75, settled 25, rows 31:60 32:15", FinApBillHandleHelperTest.bill(updated.getJSONObject(0), "entry", "e_unsettleamt"));
        // AR-002 ends fully settled: unsettled 0, settled 70, its only row 41 at 0.
        assertEquals("3002 unsettle 0, settled 70, rows 41:0", FinApBillHandleHelperTest.bill(updated.getJSONObject(1), "entry", "e_unsettleamt"));
    }

    @Test
    public void refusesReversalBeyondTheSettledAmountAndWriteOffReversalOfUnauditedBills() {
        JSONObject s = Scenarios.load("finar-bill-handle.json");
        // A negative settleAmt is a reversal; -31 on the record's second entry must fail with an
        // error naming AR-001 and leave every receivable bill unchanged.
        s.getJSONObject("run").getJSONArray("args").getJSONArray(0).getJSONObject(1).put("settleAmt", -31);
        JSONObject out = run(s);
        assertTrue(out.getString("error"), out.getString("error").contains("AR-001"));
        assertFalse(out.getJSONObject("changes").containsKey("ar_finarbill"));

        s = Scenarios.load("finar-bill-handle.json");
        s.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).put("billstatus", "B");
        // With the first bill set to status "B" and unSettleByWriteOff on args[1], the run must
        // fail naming AR-001 and write nothing.
        s.getJSONObject("run").getJSONArray("args").getJSONObject(1).put("unSettleByWriteOff", true);
        out = run(s);
        assertTrue(out.getString("error"), out.getString("error").contains("AR-001"));
        assertFalse(out.getJSONObject("changes").containsKey("ar_finarbill"));
    }

    private static JSONObject run(JSONObject scenario) {
        // Cached config keys are dropped so each run reads the scenario's own config.
        ConfigCache.remove("ap_stdconfig", "allowNewSettleOrgIds");
        ConfigCache.remove("ap_stdconfig", "isNewCustomerUseNewSettle");
        return Runner.run(scenario);
    }
}
