/*
 * Checks the apply-pay close plugin. On the group tenant all four bills close locally, and one
 * post to /v2/ap/applypayclose asks t1 to close source applies 901 and 902; the close API
 * controller answers it. With appParams removed from the settings, or when run on t1, the bills
 * still close but nothing is posted.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApplyPayCloseOpTest {
    @Test
    public void groupTenantAsksTheApplyOrgTenantToCloseTheSyncedSourceApplies() {
        JSONObject out = Scenarios.run("ct-apply-pay-close.json");
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        JSONObject post = calls.getJSONObject(0);
        assertEquals("t1", post.getString("tenant"));
        assertEquals("/v2/ap/applypayclose", post.getString("url"));
        assertEquals("[901,902]", post.getJSONObject("body").getJSONArray("applyIds").toJSONString());
        // answeredBy shows which controller the harness routed the post to.
        assertEquals("kd.fi.arapcommon.ct.api.CtApplyCloseApiController", post.getString("answeredBy"));
    }

    @Test
    public void closesLocallyOnlyOutsideCrossTenantOrOnAChildTenant() {
        JSONObject off = Scenarios.load("ct-apply-pay-close.json");
        // Removing appParams takes the run out of cross-tenant mode.
        off.getJSONObject("settings").remove("appParams");
        JSONObject child = Scenarios.load("ct-apply-pay-close.json");
        child.getJSONObject("context").put("tenantId", "t1");
        for (JSONObject s : new JSONObject[] {off, child}) {
            JSONObject out = Runner.run(s);
            assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
            assertEquals(null, out.getJSONArray("calls"));
        }
    }
}
