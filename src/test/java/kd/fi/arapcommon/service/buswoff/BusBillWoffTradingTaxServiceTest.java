/*
 * Checks how the write-off trading tax service books reversing tax records for adjusting
 * receivable write-offs. A full write-off copies the source tax negated; a partial one scales it
 * by the written-off share, with the last row taking the rest. The last write-off of an entry
 * reverses only what earlier records left. Each created record gets a pointer from its business
 * bill. Nothing is booked when no org has trading tax settings, or when the second argument is set
 * to false, the payables case. Amounts are compared with BigDecimal compareTo, so scale does not
 * matter.
 */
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
        // The stored scenario covers WOFF-001, WOFF-002 and bill 600.
        JSONObject changes = Scenarios.run("bus-woff-trading-tax.json").getJSONObject("changes");
        JSONArray records = changes.getJSONObject("msbd_tradingtaxrecord").getJSONArray("created");
        // WOFF-002 is no adjusting bill: nothing for it
        assertEquals(2, records.size());
        JSONObject full = records.getJSONObject(0);
        assertEquals("WOFF-001_1", full.getString("billno"));
        assertEquals(601L, full.getLongValue("bizbillentryid"));
        // The record for entry 601 reverses -13.8 in full, all of it deductible.
        assertTax(full.getJSONArray("tradingtaxrentry").getJSONObject(0), "-13.8", "-13.8", "0");
        // 20 of 80 written off: a quarter of each tax row, the last row taking what is left of the entry's tax -2.5
        JSONArray partial = records.getJSONObject(1).getJSONArray("tradingtaxrentry");
        // The rows give -1.5 and -1, together the entry's -2.5; the second row's -1 splits into
        // -0.5 deductible and -0.5 non-deductible.
        assertTax(partial.getJSONObject(0), "-1.5", "-1.5", "0");
        assertTax(partial.getJSONObject(1), "-1", "-0.5", "-0.5");
        JSONArray pointers = changes.getJSONObject("msbd_tradingtaxpointer").getJSONArray("created");
        // The first pointer refers to the full record's id, and the second belongs to bill 600.
        assertEquals(full.getLong("id"), pointers.getJSONObject(0).getLong("pointer"));
        assertEquals(600L, pointers.getJSONObject(1).getLongValue("bizbillid"));
    }

    @Test
    public void theLastWriteOffOfAnEntryReversesWhatIsLeftOfItsTax() {
        JSONObject s = Scenarios.load("bus-woff-trading-tax.json");
        JSONObject data = s.getJSONObject("data");
        // EST-502's tax 6.05 + 4 = 10.05; the effective write-off 800 took half of it (-5.03) in its own record, beside
        // its record for entry 501; bill 600 takes the other half
        data.getJSONArray("msbd_tradingtaxrecord").getJSONObject(1).getJSONArray("tradingtaxrentry").getJSONObject(0)
            .fluentPut("tax", 6.05).put("deductibletax", 6.05);
        data.getJSONArray("ar_busbill").add(JSONObject.parseObject("{\"id\": 800, \"billno\": \"WOFF-000\", \"isadjust\": true, "
            + "\"isselfwoff\": true, \"billstatus\": \"C\", \"org\": 100, \"entry\": [{\"id\": 801, \"e_srcbillid\": 500, "
            + "\"e_srcentryid\": 501}, {\"id\": 802, \"e_srcbillid\": 500, \"e_srcentryid\": 502}]}"));
        // Bill 800's earlier records: 9102 for entry 802 with rows -3.03 and -2 (deductible -1),
        // and 9101 for entry 801.
        data.getJSONArray("msbd_tradingtaxrecord").addAll(JSONArray.parseArray("[{\"id\": 9102, \"bizbillentryid\": 802, "
            + "\"tradingtaxrentry\": [{\"id\": 4, \"tax\": -3.03, \"deductibletax\": -3.03}, {\"id\": 5, \"tax\": -2, \"deductibletax\": -1}]}, "
            + "{\"id\": 9101, \"bizbillentryid\": 801, \"tradingtaxrentry\": [{\"id\": 6, \"tax\": -6.9, \"deductibletax\": -6.9}]}]"));
        data.getJSONArray("msbd_tradingtaxpointer").addAll(JSONArray.parseArray("[{\"id\": 3, \"bizbillentity\": \"ar_busbill\", "
            + "\"bizbillid\": 800, \"pointer\": 9102}, {\"id\": 4, \"bizbillentity\": \"ar_busbill\", \"bizbillid\": 800, \"pointer\": 9101}]"));
        JSONObject bill = data.getJSONArray("ar_busbill").getJSONObject(1);
        // Bill 600 keeps only its second entry, written off as -4 with -40 and tax -5.03, and the
        // run processes bill 600 alone.
        bill.getJSONArray("entry").remove(0);
        bill.getJSONArray("entry").getJSONObject(0).fluentPut("e_quantity", -4).fluentPut("e_recamount", -40).put("e_tax", -5.03);
        s.getJSONObject("run").getJSONArray("args").set(0, JSONObject.parseObject("{\"$entity\": \"ar_busbill\", \"$ids\": [600]}"));
        JSONArray rows = Runner.run(s).getJSONObject("changes").getJSONObject("msbd_tradingtaxrecord").getJSONArray("created")
            .getJSONObject(0).getJSONArray("tradingtaxrentry");
        // The first row is half of 6.05, rounded to -3.03. The second takes the rest of the tax
        // still open, 10.05 - 5.03 = 5.02, so -5.02 + 3.03 = -1.99, of which -1 is non-deductible.
        // The rows total -5.02, not the entry's -5.03.
        assertTax(rows.getJSONObject(0), "-3.03", "-3.03", "0");
        assertTax(rows.getJSONObject(1), "-1.99", "-0.99", "-1");
    }

    @Test
    public void booksNothingForOrgsWithoutTradingTaxOrForPayables() {
        JSONObject s = Scenarios.load("bus-woff-trading-tax.json");
        // With empty trading tax settings, "changes" holds no msbd_tradingtaxrecord entry at all.
        s.getJSONObject("settings").put("tradingTax", new JSONObject());
        assertNull(Runner.run(s).getJSONObject("changes").getJSONObject("msbd_tradingtaxrecord"));

        s = Scenarios.load("bus-woff-trading-tax.json");
        // Setting the second argument to false takes the payables path, which also books nothing.
        s.getJSONObject("run").getJSONArray("args").set(1, false);
        assertNull(Runner.run(s).getJSONObject("changes").getJSONObject("msbd_tradingtaxrecord"));
    }

    private static void assertTax(JSONObject row, String tax, String deductible, String nonDeductible) {
        // Each amount is compared by value, so -1.5 equals -1.50.
        assertEquals(0, new BigDecimal(tax).compareTo(row.getBigDecimal("tax")));
        assertEquals(0, new BigDecimal(deductible).compareTo(row.getBigDecimal("deductibletax")));
        assertEquals(0, new BigDecimal(nonDeductible).compareTo(row.getBigDecimal("nondeductibletax")));
    }
}
