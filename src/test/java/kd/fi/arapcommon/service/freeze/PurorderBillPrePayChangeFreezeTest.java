/*
 * Runs the order and contract prepay change freezes through FreezeRuns on the prepay-freeze
 * scenario: changed orders freeze all their payables, while a changed contract reaches only the
 * payables that name it on their rows.
 */
package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurorderBillPrePayChangeFreezeTest {
    @Test
    public void freezesThePayablesOfTheChangedPurchaseOrders() {
        assertEquals("11: allfreeze, 12: allfreeze", FreezeRuns.frozen(FreezeRuns.scenario("PurorderBillPrePayChangeFreeze", "[[801, 802], true]")));
    }

    @Test
    public void aChangedContractFindsItsPayablesByTheirContractRows() {
        // only AP-2 names contract CT-1 on its rows
        assertEquals("12: allfreeze", FreezeRuns.frozen(FreezeRuns.scenario("ConmBillPrePayChangeFreeze", "[[901], true]")));
    }
}
