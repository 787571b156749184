/*
 * Runs the purchase-order overpay change freeze through FreezeRuns on orders 801 and 802; only
 * PO-1, paid 60 of 100, leaves a payable frozen.
 */
package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurOrderBillIsOverPayChangeFreezeTest {
    @Test
    public void freezesPayablesOfOrdersNoLongerAllowingOverpaymentWhosePrepaymentIsShort() {
        // PO-1: 100 agreed, 60 paid; PO-2: 50 agreed, 50 paid
        assertEquals("11: allfreeze", FreezeRuns.frozen(FreezeRuns.scenario("PurOrderBillIsOverPayChangeFreeze", "[[801, 802], true]")));
    }
}
