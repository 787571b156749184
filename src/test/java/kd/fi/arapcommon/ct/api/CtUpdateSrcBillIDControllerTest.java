/*
 * Checks the controller that writes another tenant's bill and entry ids onto local bills, taken
 * from billIdMap and entryIdMap. Depending on planSettleMode, the ids go onto the plan rows or the
 * plain entry rows. When entryIdMap is missing, the request still succeeds but nothing changes. An
 * entity outside the whitelist is refused.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtUpdateSrcBillIDControllerTest {
    /**
     * updateParam is passed as a JSON string, not as a nested object.
     */
    private static JSONObject update(String json) {
        JSONObject p = new JSONObject();
        p.put("updateParam", json);
        return Scenarios.runWith("ct-update-src-bill-id.json", "params", p);
    }

    /** The entry rows of the first updated bill of the entity, after the update. */
    private static JSONArray rowsAfter(JSONObject out, String entity, String entry) {
        // Updated fields are [before, after] pairs, so index 1 of the entry field holds the rows
        // after the update.
        JSONObject bill = out.getJSONObject("changes").getJSONObject(entity).getJSONArray("updated").getJSONObject(0);
        return bill.getJSONArray(entry).getJSONArray(1);
    }

    @Test
    public void writesTheOtherTenantsBillAndEntryIdsOntoTheGivenBills() {
        JSONObject out = Scenarios.run("ct-update-src-bill-id.json");
        assertEquals("success", out.getJSONObject("result").getJSONObject("data").getString("result"));
        JSONArray updated = out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated");
        assertEquals(2, updated.size());
        JSONArray first = rowsAfter(out, "ap_finapbill", "detailentry");
        // The second detail row of the first bill carries bill id 9051 and entry id 90512, looked
        // up through both maps.
        assertEquals(9051L, first.getJSONObject(1).getLongValue("e_srcsysbillid"));
        assertEquals(90512L, first.getJSONObject(1).getLongValue("e_srcsysbillentryid"));
        // The second bill's first row gets 9052 and 90521, so every bill in the map is written.
        JSONObject second = updated.getJSONObject(1).getJSONArray("detailentry").getJSONArray(1).getJSONObject(0);
        assertEquals(9052L, second.getLongValue("e_srcsysbillid"));
        assertEquals(90521L, second.getLongValue("e_srcsysbillentryid"));
    }

    @Test
    public void picksPlanOrPlainEntriesByModeAndSkipsIncompleteMaps() {
        // With planSettleMode true, entry 612 is matched on planentity and written to the p_
        // fields, and entry is left untouched.
        JSONObject plan = update("{\"entityName\":\"ap_busbill\",\"planSettleMode\":true,"
            + "\"srcBillIdMap\":{\"billIdMap\":{\"61\":9061},\"entryIdMap\":{\"612\":90612}}}");
        JSONObject planBill = plan.getJSONObject("changes").getJSONObject("ap_busbill").getJSONArray("updated").getJSONObject(0);
        assertEquals(null, planBill.get("entry"));
        assertEquals(90612L, rowsAfter(plan, "ap_busbill", "planentity").getJSONObject(0).getLongValue("p_srcsysbillentryid"));
        // Without the flag, the same bill is written through entry with the e_ fields, and
        // planentity is not touched.
        JSONObject plain = update("{\"entityName\":\"ap_busbill\",\"srcBillIdMap\":{\"billIdMap\":{\"61\":9061},\"entryIdMap\":{\"611\":90611}}}");
        JSONObject plainBill = plain.getJSONObject("changes").getJSONObject("ap_busbill").getJSONArray("updated").getJSONObject(0);
        assertEquals(null, plainBill.get("planentity"));
        assertEquals(9061L, rowsAfter(plain, "ap_busbill", "entry").getJSONObject(0).getLongValue("e_srcsysbillid"));
        // Only billIdMap is given, so the request answers success but changes no bill at all.
        JSONObject noEntries = update("{\"entityName\":\"ap_finapbill\",\"srcBillIdMap\":{\"billIdMap\":{\"51\":9051}}}");
        assertEquals("success", noEntries.getJSONObject("result").getJSONObject("data").getString("result"));
        assertEquals(0, noEntries.getJSONObject("changes").size());
    }

    @Test
    public void refusesAnEntityOutsideTheWhitelist() {
        // bd_supplier is outside the whitelist, so the request fails with
        // ctEntityKeyWhitelistDenied.
        JSONObject out = update("{\"entityName\":\"bd_supplier\",\"srcBillIdMap\":{\"billIdMap\":{\"51\":9051},\"entryIdMap\":{\"511\":90511}}}");
        assertEquals(false, out.getJSONObject("result").getBoolean("status"));
        assertEquals("ctEntityKeyWhitelistDenied", out.getJSONObject("result").getString("errorCode"));
    }
}
