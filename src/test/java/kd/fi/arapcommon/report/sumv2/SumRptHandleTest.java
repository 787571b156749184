package kd.fi.arapcommon.report.sumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class SumRptHandleTest {
    @Test
    public void sumsJournalsAndBalancesPerCounterpartyWithTheShownColumns() {
        JSONObject result = Scenarios.run("sum-report.json").getJSONObject("result");
        JSONArray rows = result.getJSONArray("rows");
        // org 2's journal and the one after the end date are left out, supplier 103 closes at zero (show rule),
        // and the rows come sorted by counterparty
        assertEquals(2, rows.size());
        // 101: opening journal 100, +300, -250
        assertEquals("[1,\"bd_supplier\",101,1,100,300,250,150]", rows.getJSONArray(0).toJSONString());
        // 102: opening balance 50, +80 finance +20 business
        assertEquals("[1,\"bd_supplier\",102,1,50,100,0,150]", rows.getJSONArray(1).toJSONString());
        JSONArray columns = result.getJSONArray("columns");
        assertEquals(4, columns.size());
        JSONObject group = columns.getJSONObject(3);
        assertEquals("currencygroup", group.getString("key"));
        assertEquals(5, group.getJSONArray("children").size());
        assertTrue(group.getJSONArray("children").getJSONObject(4).getBooleanValue("hyperlink"));
    }
}
