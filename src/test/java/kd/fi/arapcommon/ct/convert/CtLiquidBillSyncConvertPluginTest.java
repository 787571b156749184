/*
 * Runs the liquidation sync-convert scenario and checks, for each created ap_liquidation bill, the
 * source bill and entry ids carried by its first clearing row. The expected pairs are 900/9001,
 * 900/9002 and 600/6001, in creation order.
 */
package kd.fi.arapcommon.ct.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtLiquidBillSyncConvertPluginTest {
    @Test
    public void sendsClearingRowsWithTheSourceIdsOfTheTargetTenantExceptForCashSources() {
        JSONObject out = Scenarios.run("ct-liquid-bill-sync-convert.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray created = out.getJSONObject("changes").getJSONObject("ap_liquidation").getJSONArray("created");
        assertRow(created.getJSONObject(0), 900, 9001);
        assertRow(created.getJSONObject(1), 900, 9002);
        assertRow(created.getJSONObject(2), 600, 6001);
    }

    /**
     * Only the first clearing row of a bill is checked.
     */
    private static void assertRow(JSONObject bill, int billId, int entryId) {
        JSONObject row = bill.getJSONArray("entryentity").getJSONObject(0);
        assertEquals(billId, row.getIntValue("sourcebillid"));
        assertEquals(entryId, row.getIntValue("sourceentryid"));
    }
}
