/*
 * Checks the conversion step that sets each target entry's quantity and amounts from what is left
 * on its source entry. Entries with nothing left are dropped. For an amount-based negative entry
 * the whole quantity and the amounts closest to zero are kept. When a bill keeps no entry, a
 * report with a failure message is produced. Listing source entry ids in noRecalculateSrcEntryIds
 * overwrites only their quantity.
 */
package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CalculateQuantityAmountTest {
    @Test
    public void pushesWhatIsLeftOfEachEntryAndDropsEntriesWithNothingLeft() {
        JSONArray targets = Scenarios.run("calculate-quantity-amount.json").getJSONObject("result").getJSONArray("targets");
        // smallest remaining quantity 6; tax 6 x 100 x 13%; amount 1000 less the 300 + 200 already on the invoicing request
        JSONArray first = targets.getJSONObject(0).getJSONArray("entry");
        // Only one entry survives on the first bill; its other entries have nothing left to push.
        assertEquals(1, first.size());
        assertRow(first.getJSONObject(0), "6", "78", "678", "500");
        // amount-based negative entry: its whole quantity, and the amounts closest to zero
        assertRow(targets.getJSONObject(1).getJSONArray("entry").getJSONObject(0), "-4", "-20", "-110", "-100");
    }

    @Test
    public void overwritesOnlyTheQuantityWhenAskedAndTellsWhyABillKeptNoEntry() {
        JSONArray targets = Scenarios.runWith("calculate-quantity-amount.json", "params",
            new JSONObject().fluentPut("noRecalculateSrcEntryIds", "[121]")).getJSONObject("result").getJSONArray("targets");
        assertRow(targets.getJSONObject(1).getJSONArray("entry").getJSONObject(0), "-4", "-20", "-220", "-200");

        JSONObject used = Scenarios.load("calculate-quantity-amount.json");
        // Zeroing the un-written-off quantity of the bill's single entry leaves nothing to push,
        // so the report explains why the bill kept no entry.
        used.getJSONObject("data").getJSONArray("ar_busbill").getJSONObject(0).getJSONArray("entry").getJSONObject(0).put("e_unwoffqty", 0);
        JSONObject report = Runner.run(used).getJSONObject("result").getJSONArray("reports").getJSONObject(0);
        assertTrue(report.getString("failMessage"), report.getString("failMessage").contains("暂估应收单已全部冲回"));
    }

    /**
     * compareTo ignores BigDecimal scale, so the computed fields may carry any number of decimals.
     */
    private static void assertRow(JSONObject row, String qty, String tax, String recAmount, String amount) {
        assertEquals(0, row.getBigDecimal("e_quantity").compareTo(new BigDecimal(qty)));
        assertEquals(0, row.getBigDecimal("e_tax").compareTo(new BigDecimal(tax)));
        assertEquals(0, row.getBigDecimal("e_recamount").compareTo(new BigDecimal(recAmount)));
        assertEquals(0, row.getBigDecimal("e_amount").compareTo(new BigDecimal(amount)));
    }
}
