/*
 * Runs the refund-and-renote freeze on pay row 212 and checks that only the payable of the order
 * this row prepaid freezes.
 */
package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RefundAndRenoteFreezeServiceTest {
    @Test
    public void freezesOnlyThePayablesOfTheRefundedPaymentRows() {
        // row 212 of PAY-1 prepaid PO-2 only
        assertEquals("12: allfreeze", FreezeRuns.frozen(FreezeRuns.scenario("RefundAndRenoteFreezeService", "[[212], true]")));
    }
}
