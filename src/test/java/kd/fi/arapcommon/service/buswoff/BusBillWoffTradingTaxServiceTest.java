package kd.fi.arapcommon.service.buswoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class BusBillWoffTradingTaxServiceTest {
    @Test
    public void reversesTheSourceTaxOfAdjustingWriteOffsInFullOrByRatio() {
        JSONObject changes = Scenarios.run("bus-woff-trading-tax.json").getJSONObject("changes");
        JSONArray records = changes.getJSONObject("msbd_tradingtaxrecord").getJSONArray("created");
        // WOFF-002 is no adjusting bill: nothing for it
        assertEquals(2, records.size());
        JSONObject full = records.getJSONObject(0);
        assertEquals("WOFF-001_1", full.getString("billno"));
        assertEquals(601L, full.getLongValue("bizbillentryid"));
        assertTax(full.getJSONArray("tradingtaxrentry").getJSONObject(0), "-13.8", "-13.8", "0");
        // 20 of 80 written off: a quarter of each tax row, the last row taking what is left of the entry's tax -2.5
        JSONArray partial = records.getJSONObject(1).getJSONArray("tradingtaxrentry");
        assertTax(partial.getJSONObject(0), "-1.5", "-1.5", "0");
        assertTax(partial.getJSONObject(1), "-1", "-0.5", "-0.5");
        JSONArray pointers = changes.getJSONObject("msbd_tradingtaxpointer").getJSONArray("created");
        assertEquals(full.getLong("id"), pointers.getJSONObject(0).getLong("pointer"));
        assertEquals(600L, pointers.getJSONObject(1).getLongValue("bizbillid"));
    }

    @Test
    public void booksNothingForOrgsWithoutTradingTaxOrForPayables() {
        JSONObject s = Scenarios.load("bus-woff-trading-tax.json");
        s.getJSONObject("settings").put("tradingTax", new JSONObject());
        assertNull(Runner.run(s).getJSONObject("changes").getJSONObject("msbd_tradingtaxrecord"));

        s = Scenarios.load("bus-woff-trading-tax.json");
        s.getJSONObject("run").getJSONArray("args").set(1, false);
        assertNull(Runner.run(s).getJSONObject("changes").getJSONObject("msbd_tradingtaxrecord"));
    }

    private static void assertTax(JSONObject row, String tax, String deductible, String nonDeductible) {
        assertEquals(0, new BigDecimal(tax).compareTo(row.getBigDecimal("tax")));
        assertEquals(0, new BigDecimal(deductible).compareTo(row.getBigDecimal("deductibletax")));
        assertEquals(0, new BigDecimal(nonDeductible).compareTo(row.getBigDecimal("nondeductibletax")));
    }
}
