package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CancelPayFreezeServiceTest {
    @Test
    public void freezesThePayablesOfEveryPurchaseOrderTheCancelledPaymentPrepaid() {
        // PAY-1 prepaid PO-1 and PO-2; AP-3 is an expense bill
        assertEquals("11: allfreeze, 12: allfreeze", FreezeRuns.frozen(FreezeRuns.scenario("CancelPayFreezeService", "[[21], true]")));
    }
}
