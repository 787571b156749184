/*
 * Runs the performance-cost dispose service on a revenue confirmation scenario and checks the fee
 * share it writes into e_performancecosts of the bill's entry rows. A shipment entry's fee is
 * split per unit by verified quantity, and units already taken by other revenue entries come
 * first. Amounts are compared with compareTo, so 58.34 and 58.340 count as equal.
 */
package kd.fi.arapcommon.service.expenses;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class PerformanceCostsDisposeVerifyECServiceTest {
    @Test
    public void splitsFeeSharesByVerifiedQuantityAfterOtherRevenueEntries() {
        // entry 101: 100 over 3 units, 2 taken first by revenue entry 311 (66.66), the last unit gets 33.34;
        // entry 102: 50 over 4 units, 2 verified: 25.00
        JSONArray rows = rows(Scenarios.run("performance-costs-verify.json"));
        // 58.34 is 33.34 from entry 101 plus 25.00 from entry 102.
        assertEquals(0, new BigDecimal("58.34").compareTo(rows.getJSONObject(0).getBigDecimal("e_performancecosts")));
        assertEquals(7, rows.getJSONObject(1).getIntValue("e_performancecosts"));
    }

    @Test
    public void occupyingLeavesThePassedRecordsOutAndMissingIdsChangeNothing() {
        JSONObject s = Scenarios.load("performance-costs-verify.json");
        // With isreserve false, the first row holds only entry 101's 33.34.
        s.getJSONObject("run").getJSONObject("param").put("isreserve", false);
        assertEquals(0, new BigDecimal("33.34").compareTo(rows(Runner.run(s)).getJSONObject(0).getBigDecimal("e_performancecosts")));

        // An empty revcfmentryids list makes the run write nothing.
        s.getJSONObject("run").getJSONObject("param").put("revcfmentryids", new JSONArray());
        assertEquals(new JSONObject(), Runner.run(s).getJSONObject("changes"));
    }

    @Test
    public void aShipmentEntryOutsideTheRequestSharesItsFeeToo() {
        // entry 102 is not asked for: its 50 comes from the supplementary fee-share query
        JSONObject s = Scenarios.load("performance-costs-verify.json");
        // Asking for entry 101 alone still yields 58.34 on the first row.
        s.getJSONObject("run").getJSONObject("param").put("entryids", JSONArray.parseArray("[101]"));
        assertEquals(0, new BigDecimal("58.34").compareTo(rows(Runner.run(s)).getJSONObject(0).getBigDecimal("e_performancecosts")));
    }

    /**
     * Entry rows of the first updated revenue confirmation bill after the run, taken from index 1
     * of the before/after pair.
     */
    private static JSONArray rows(JSONObject out) {
        return out.getJSONObject("changes").getJSONObject("ar_revcfmbill").getJSONArray("updated").getJSONObject(0)
            .getJSONArray("entry").getJSONArray(1);
    }
}
