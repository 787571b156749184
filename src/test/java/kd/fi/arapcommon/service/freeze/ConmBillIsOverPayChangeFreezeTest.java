package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class ConmBillIsOverPayChangeFreezeTest {
    @Test
    public void freezesThePayablesOfTheContractsOrdersWhosePrepaymentIsShort() {
        // CT-1 pushed no prepayment itself; of its orders, PO-1 has 60 of 100 paid and PO-2 all 50
        JSONObject s = FreezeRuns.scenario("ConmBillIsOverPayChangeFreeze", "[[901], true]");
        for (Object po : s.getJSONObject("data").getJSONArray("pm_purorderbill")) {
            ((JSONObject) po).getJSONArray("billentry").getJSONObject(0).put("conbillid", 901);
        }
        assertEquals("11: allfreeze", FreezeRuns.frozen(s));
    }
}
