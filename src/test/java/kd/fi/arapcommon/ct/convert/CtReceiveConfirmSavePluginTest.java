/*
 * Checks the receive-confirm sync save. Each of the two created ar_revcfmbill copies gets
 * billsrctype "21" and operator 502. The first row of each points at local source bill 800, with
 * entries 8001 and 8002 in order, and has a link row naming the same entry id. A status update
 * naming ar_revcfmbill is posted as the second call.
 */
package kd.fi.arapcommon.ct.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtReceiveConfirmSavePluginTest {
    @Test
    public void savesSyncedConfirmationsLinkedToTheLocalSourceRowsAndReportsTheirStatus() {
        JSONObject out = Scenarios.run("ct-receive-confirm-save.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray created = out.getJSONObject("changes").getJSONObject("ar_revcfmbill").getJSONArray("created");
        // These are the expected source entry ids by bill position; both bills share source bill
        // 800, so only the entry id tells them apart.
        String[] rows = {"8001", "8002"};
        for (int i = 0; i < 2; i++) {
            JSONObject bill = created.getJSONObject(i);
            assertEquals("21", bill.getString("billsrctype"));
            assertEquals(502, bill.getIntValue("operator"));
            JSONObject row = bill.getJSONArray("entry").getJSONObject(0);
            assertEquals(800, row.getIntValue("e_sourcebillid"));
            assertEquals(rows[i], row.getString("e_sourcebillentryid"));
            assertEquals(rows[i], row.getJSONArray("entry_lk").getJSONObject(0).getString("entry_lk_sid"));
        }
        JSONObject status = out.getJSONArray("calls").getJSONObject(1);
        assertEquals("/v2/ap/updateCoopStatus", status.getString("url"));
        assertEquals("ar_revcfmbill", status.getJSONObject("body").getString("billEntity"));
    }
}
