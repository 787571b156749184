/*
 * Checks the liquidation sync save on ar_liquidation. A row from a receivable keeps the source ids
 * it came with and gets a link row. A row from a cash bill is re-pointed to the local receipt
 * found by its transfer ids and linked to that receipt. A status update is posted as the second
 * call. With the cas_recbill data removed, the whole save fails with a message naming source bill
 * id 600 and leaves no changes.
 */
package kd.fi.arapcommon.ct.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtLiquidBillSyncSavePluginTest {
    @Test
    public void linksClearingRowsToTheirSourcesLookingUpCashBillsByTheirTransferIds() {
        JSONObject out = Scenarios.run("ct-liquid-bill-sync-save.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray created = out.getJSONObject("changes").getJSONObject("ar_liquidation").getJSONArray("created");
        // from a receivable: linked to the ids it came with
        JSONObject fin = created.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(900, fin.getIntValue("sourcebillid"));
        assertEquals("9001", fin.getJSONArray("entryentity_lk").getJSONObject(0).getString("entryentity_lk_sid"));
        // from a cash bill: turned to the local receipt that holds the transfer ids, and linked to it
        JSONObject cas = created.getJSONObject(1).getJSONArray("entryentity").getJSONObject(0);
        // Bill 700 and entry 7001 are the local receipt's ids and replace the incoming source id,
        // which the failure test shows as 600. The link row names the same bill 700.
        assertEquals(700, cas.getIntValue("sourcebillid"));
        assertEquals(7001, cas.getIntValue("sourceentryid"));
        assertEquals("700", cas.getJSONArray("entryentity_lk").getJSONObject(0).getString("entryentity_lk_sbillid"));
        assertEquals("/v2/ap/updateCoopStatus", out.getJSONArray("calls").getJSONObject(1).getString("url"));
    }

    @Test
    public void savesNothingWhenACashSourceIsMissingLocally() {
        JSONObject s = Scenarios.load("ct-liquid-bill-sync-save.json");
        s.getJSONObject("data").remove("cas_recbill");
        JSONObject out = Runner.run(s);
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertTrue(out.getJSONObject("result").getString("message").contains("e_srcbillid:600"));
        // Unlike the other refusal tests, the changes for every entity must be empty, not just
        // those of the target entity.
        assertTrue(out.getJSONObject("changes").isEmpty());
    }
}
