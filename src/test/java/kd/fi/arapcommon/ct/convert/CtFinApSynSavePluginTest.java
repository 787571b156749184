/*
 * Runs the fin AP sync-save scenario and checks what the save does around the new ap_finapbill
 * records. The old invoice matched by serial number is deleted. Invoiced amounts are reset, so the
 * row's 1130 is all uninvoiced. Invoice rows lose their bill numbers and used amounts. Prepayment
 * rows are pointed at local bills where a local bill with that number exists.
 */
package kd.fi.arapcommon.ct.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtFinApSynSavePluginTest {
    @Test
    public void savesSyncedBillsUninvoicedDropsTheirOldInvoicesAndFindsTheirPrepayments() {
        JSONObject out = Scenarios.run("ct-fin-ap-syn-save.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject changes = out.getJSONObject("changes");
        // the invoice with the synced serial number and a source type of 1 is gone; the one of type 2 stays
        assertEquals("[\"91\"]", changes.getJSONObject("ap_invoice").getJSONArray("deleted").toJSONString());
        JSONArray created = changes.getJSONObject("ap_finapbill").getJSONArray("created");
        JSONObject first = created.getJSONObject(0);
        assertEquals("21", first.getString("billsrctype"));
        assertEquals("A", first.getString("billstatus"));
        assertEquals(0, first.getIntValue("uninvoicedamt"));
        JSONObject detail = first.getJSONArray("detailentry").getJSONObject(0);
        assertEquals(0, detail.getIntValue("e_invoicedamt"));
        assertEquals(1130, detail.getIntValue("e_uninvoicedamt"));
        // Every invoice row is blanked to an empty bill number and a used amount of 0, so no old
        // invoice stays tied to the copy.
        for (Object inv : first.getJSONArray("inventry")) {
            assertEquals("", ((JSONObject) inv).getString("i_billno"));
            assertEquals(0, ((JSONObject) inv).getIntValue("i_usedamt"));
        }
        // Prepayment rows resolve in their original order: the first row goes to local bill 31 and
        // the second to 41.
        JSONArray pre = first.getJSONArray("preentry");
        assertEquals(31, pre.getJSONObject(0).getIntValue("y_billid"));
        assertEquals(41, pre.getJSONObject(1).getIntValue("y_billid"));
        // a prepayment bill number with no local bill keeps its id
        assertEquals(7, created.getJSONObject(1).getJSONArray("preentry").getJSONObject(0).getIntValue("y_billid"));
    }
}
