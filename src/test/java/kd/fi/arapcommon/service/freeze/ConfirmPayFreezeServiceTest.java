package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class ConfirmPayFreezeServiceTest {
    @Test
    public void unfreezesPayablesOnceTheConfirmedPaymentCompletesThePrepayment() {
        // PAY-2 brings PO-1's prepayment to 60 + 40 = 100 of 100
        assertEquals("11: unfreeze", FreezeRuns.frozen(FreezeRuns.withAp1AutoFrozen(FreezeRuns.scenario("ConfirmPayFreezeService", "[[22], false]"))));
    }

    @Test
    public void keepsPayablesFrozenWhileThePrepaymentIsShort() {
        JSONObject s = FreezeRuns.withAp1AutoFrozen(FreezeRuns.scenario("ConfirmPayFreezeService", "[[22], false]"));
        s.getJSONObject("data").getJSONArray("cas_paybill").getJSONObject(1).getJSONArray("entry").getJSONObject(0).put("e_payableamt", 39);
        assertEquals("", FreezeRuns.frozen(s));
    }
}
