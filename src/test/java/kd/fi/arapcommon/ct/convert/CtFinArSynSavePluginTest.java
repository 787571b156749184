/*
 * Checks the fin AR sync save. Both ar_finarbill copies are created with billsrctype "21", status
 * "A" and operator 502. A status update is posted, then a source-id write-back, and the source
 * bill's entry is updated to point at the new copy's ids. The refusal test removes or zeroes one
 * source id in a loaded scenario. It expects the whole save to be refused with a message naming
 * the missing field, and no ar_finarbill change at all.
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

public class CtFinArSynSavePluginTest {
    @Test
    public void savesSyncedBillsAsNewAndWritesTheirIdsBackToTheSourceBills() {
        JSONObject out = Scenarios.run("ct-fin-ar-syn-save.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray created = out.getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("created");
        for (int i = 0; i < 2; i++) {
            assertEquals("21", created.getJSONObject(i).getString("billsrctype"));
            assertEquals("A", created.getJSONObject(i).getString("billstatus"));
            assertEquals(502, created.getJSONObject(i).getIntValue("operator"));
        }
        // Order matters here: calls[1] is the status update and calls[2] the write-back, which
        // carries the ids the save has just assigned.
        assertEquals("/v2/ap/updateCoopStatus", out.getJSONArray("calls").getJSONObject(1).getString("url"));
        assertEquals("/v2/ap/ctUpdateSrcBillID", out.getJSONArray("calls").getJSONObject(2).getString("url"));
        // the source tenant's bill 11 now points at its synced copy
        JSONArray entry = out.getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("updated").getJSONObject(0)
            .getJSONArray("entry").getJSONArray(1);
        assertEquals(created.getJSONObject(0).getLong("id"), entry.getJSONObject(0).getLong("e_srcsysbillid"));
        assertEquals(created.getJSONObject(0).getJSONArray("entry").getJSONObject(0).getLong("id"),
            entry.getJSONObject(0).getLong("e_srcsysbillentryid"));
    }

    @Test
    public void savesNothingWhenAnEntryLacksItsSourceSystemOrSourceBillIds() {
        JSONObject noSystemId = Scenarios.load("ct-fin-ar-syn-save.json");
        row(noSystemId, 1).remove("e_srcsysbillentryid"); // never set: reads ""
        assertRefused(Runner.run(noSystemId), "来源系统单据id");

        JSONObject noSourceId = Scenarios.load("ct-fin-ar-syn-save.json");
        // A zero e_srcentryid counts as missing, and the message names both the source bill id and
        // the source entry id fields.
        row(noSourceId, 0).put("e_srcentryid", 0);
        assertRefused(Runner.run(noSourceId), "“源单id”，“源单分录id”");
    }

    /**
     * Reaches the first entry row of the bill at the given index in the scenario's input data, so
     * it can be edited before the run.
     */
    private static JSONObject row(JSONObject scenario, int bill) {
        return scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(bill).getJSONArray("entry").getJSONObject(0);
    }

    /**
     * The message is also the assertion text, so a failure shows what the save actually said. A
     * null ar_finarbill change means nothing was saved.
     */
    private static void assertRefused(JSONObject out, String message) {
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertTrue(out.getJSONObject("result").getString("message"), out.getJSONObject("result").getString("message").contains(message));
        assertNull(out.getJSONObject("changes").get("ar_finarbill"));
    }
}
