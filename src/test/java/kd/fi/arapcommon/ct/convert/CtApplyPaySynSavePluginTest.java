/*
 * Checks the save plugin for synced payment applications. An application whose settle org settles
 * by plan is linked to the local payable's plan row. An application whose org settles by material
 * is linked to the detail row. Each link row carries the matched entry id. After saving, the
 * plugin calls updateCoopStatus.
 */
package kd.fi.arapcommon.ct.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtApplyPaySynSavePluginTest {
    @Test
    public void linksPlanSettledApplicationsToPlanRowsAndOthersToDetailRows() {
        JSONObject out = Scenarios.run("ct-apply-pay-syn-save.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray created = out.getJSONObject("changes").getJSONObject("ap_payapply").getJSONArray("created");
        // settle org 100 settles by plan: the local payable's plan row; org 200 by material: its detail row
        JSONObject plan = created.getJSONObject(0).getJSONArray("entry").getJSONObject(0);
        JSONObject material = created.getJSONObject(1).getJSONArray("entry").getJSONObject(0);
        // Both applications point at payable 800; only the entry differs, 8001 for the plan row
        // and 8002 for the detail row.
        assertEquals(800, plan.getIntValue("e_srcbillid"));
        assertEquals(8001, plan.getIntValue("e_srcbillentryid"));
        assertEquals(800, material.getIntValue("e_srcbillid"));
        assertEquals(8002, material.getIntValue("e_srcbillentryid"));
        JSONObject planLink = plan.getJSONArray("entry_lk").getJSONObject(0);
        JSONObject materialLink = material.getJSONArray("entry_lk").getJSONObject(0);
        assertEquals("8001", planLink.getString("entry_lk_sid"));
        assertEquals("8002", materialLink.getString("entry_lk_sid"));
        // The two link rows must not share an entry_lk_stableid, even though both link to the same
        // payable.
        assertNotEquals(planLink.get("entry_lk_stableid"), materialLink.get("entry_lk_stableid"));
        // The second outgoing call, index 1, goes to the updateCoopStatus endpoint.
        assertEquals("/v2/ap/updateCoopStatus", out.getJSONArray("calls").getJSONObject(1).getString("url"));
    }
}
