/*
 * Checks the AR side of the bus sync save. The ar_busbill copies come in with billsrctype "21",
 * status "A" and local operator 502, and they carry unwritten-off amounts rather than uninvoiced
 * ones. A self write-off row is re-pointed to the local sales-out bill and linked to it. A status
 * update naming ar_busbill is posted as the second call.
 */
package kd.fi.arapcommon.ct.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtBusArSynSavePluginTest {
    @Test
    public void savesSyncedBillsUnwrittenOffWithLocalOperatorAndSourceLinksAndReportsTheirStatus() {
        JSONObject out = Scenarios.run("ct-bus-ar-syn-save.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray created = out.getJSONObject("changes").getJSONObject("ar_busbill").getJSONArray("created");
        JSONObject first = created.getJSONObject(0);
        assertEquals("21", first.getString("billsrctype"));
        assertEquals("A", first.getString("billstatus"));
        assertEquals(502, first.getIntValue("operator"));
        // On AR the open amounts are kept as unwritten-off: 1130 in total, 130 of it tax, which
        // leaves 1000 untaxed on the row. No uninvoiced amount is set at all, unlike on the AP
        // bill.
        assertEquals(1130, first.getIntValue("unwoffamt"));
        assertEquals(130, first.getIntValue("unwofftax"));
        assertNull(first.get("uninvoicedamt"));
        JSONObject row = first.getJSONArray("entry").getJSONObject(0);
        assertEquals(5, row.getIntValue("e_unwoffqty"));
        assertEquals(1000, row.getIntValue("e_unwoffnotaxamt"));
        assertFalse(row.getBooleanValue("e_iswriteoff"));
        // self write-off: source ids turned to the local sales-out bill, with its link row
        assertEquals(8001, row.getIntValue("e_srcentryid"));
        assertEquals("800", row.getJSONArray("entry_lk").getJSONObject(0).getString("entry_lk_sbillid"));
        // The second bill keeps its own source entry 7001 and gets no link row.
        JSONObject other = created.getJSONObject(1).getJSONArray("entry").getJSONObject(0);
        assertEquals(7001, other.getIntValue("e_srcentryid"));
        assertTrue(other.getJSONArray("entry_lk").isEmpty());
        JSONObject status = out.getJSONArray("calls").getJSONObject(1);
        // The status post uses the same /v2/ap path as on the AP side; only billEntity in the body
        // tells the bill type apart.
        assertEquals("/v2/ap/updateCoopStatus", status.getString("url"));
        assertEquals("ar_busbill", status.getJSONObject("body").getString("billEntity"));
        assertEquals(2, status.getJSONObject("body").getJSONObject("updateParam").size());
    }
}
