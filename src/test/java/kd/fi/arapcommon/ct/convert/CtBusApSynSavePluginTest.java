/*
 * Runs the bus AP sync-save scenario through the test harness and checks the ap_busbill copies it
 * saves, the status post it sends, and the refusal case. Scenarios.run loads and runs a named JSON
 * scenario in one step. The second test loads the scenario with Scenarios.load, edits its data and
 * only then passes it to Runner.run, so the edit has to come before the run. The output carries
 * result (success and message), changes (records per entity) and calls (the outbound requests in
 * the order they were recorded).
 */
package kd.fi.arapcommon.ct.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtBusApSynSavePluginTest {
    @Test
    public void savesSyncedBillsOpenWithLocalOperatorAndSourceLinksAndReportsTheirStatus() {
        JSONObject out = Scenarios.run("ct-bus-ap-syn-save.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray created = out.getJSONObject("changes").getJSONObject("ap_busbill").getJSONArray("created");
        JSONObject first = created.getJSONObject(0);
        assertEquals("21", first.getString("billsrctype"));
        assertEquals("A", first.getString("billstatus"));
        assertEquals(502, first.getIntValue("operator"));
        // The open amounts add up: the 1130 uninvoiced on the header is the 1000 untaxed write-off
        // amount plus the 130 tax held on the row, and nothing is invoiced yet.
        assertEquals(1130, first.getIntValue("uninvoicedamt"));
        assertEquals(1000, first.getIntValue("unwoffnotaxamt"));
        assertEquals(0, first.getIntValue("invoicedamt"));
        JSONObject row = first.getJSONArray("entry").getJSONObject(0);
        assertEquals(5, row.getIntValue("e_uninvoicedqty"));
        assertEquals(130, row.getIntValue("e_unwofftax"));
        assertFalse(row.getBooleanValue("e_iswriteoff"));
        // self write-off: source ids turned to the local purchase-in bill, with its link row
        assertEquals(800, row.getIntValue("e_srcbillid"));
        assertEquals("8001", row.getJSONArray("entry_lk").getJSONObject(0).getString("entry_lk_sid"));
        // The second bill is not a self write-off, so it keeps its incoming source id 700 and gets
        // no link row.
        JSONObject other = created.getJSONObject(1).getJSONArray("entry").getJSONObject(0);
        assertEquals(700, other.getIntValue("e_srcbillid"));
        assertTrue(other.getJSONArray("entry_lk").isEmpty());
        // The status update is expected as the second recorded call, so index 1 is read rather
        // than the first call.
        JSONObject status = out.getJSONArray("calls").getJSONObject(1);
        assertEquals("/v2/ap/updateCoopStatus", status.getString("url"));
        JSONObject coop = status.getJSONObject("body").getJSONObject("updateParam");
        // updateParam holds exactly two entries, under keys "11" and "12", and both are set to
        // "1".
        assertEquals(2, coop.size());
        assertEquals("1", coop.getString("11"));
        assertEquals("1", coop.getString("12"));
    }

    @Test
    public void savesNothingWhenASelfWriteOffBillHasNoLocalSource() {
        JSONObject s = Scenarios.load("ct-bus-ap-syn-save.json");
        // Changing the purchase-in row's e_srcsysbillid to 999 breaks the match the self write-off
        // needs, so no local source bill is found.
        s.getJSONObject("data").getJSONArray("pm_purinbill").getJSONObject(0).getJSONArray("entry").getJSONObject(0)
            .put("e_srcsysbillid", "999");
        JSONObject out = Runner.run(s);
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertTrue(out.getJSONObject("result").getString("message").contains("Cannot find source bill"));
        // The refusal is all-or-nothing: no ap_busbill record is created, not even the second
        // bill, which had no self write-off.
        assertNull(out.getJSONObject("changes").get("ap_busbill"));
    }
}
