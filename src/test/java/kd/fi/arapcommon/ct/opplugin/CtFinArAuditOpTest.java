/*
 * Checks the finance receivable bill audit. A group run sends each tenant one audit operation sync
 * with the source ids of its synced bills, a child tenant audits alone, and a refused sync fails
 * the whole audit with no changes written.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtFinArAuditOpTest {
    @Test
    public void auditAsksEachTenantToAuditTheSourcesOfItsSyncedBills() {
        JSONObject out = Scenarios.run("ct-finar-audit.json");
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(4, out.getJSONObject("changes").getJSONObject("ar_finarbill").getJSONArray("updated").size());
        JSONArray calls = out.getJSONArray("calls");
        // Both source ids, 5001 and 5002, go to t1 in a single call, so the log has one entry.
        assertEquals(1, calls.size());
        assertEquals("t1", calls.getJSONObject(0).getString("tenant"));
        assertEquals("/v2/ap/ctDoOperationSync", calls.getJSONObject(0).getString("url"));
        assertEquals("{\"ids\":[5001,5002],\"operateKey\":\"audit\",\"entityKey\":\"ar_finarbill\"}",
            calls.getJSONObject(0).getJSONObject("body").toJSONString());
    }

    @Test
    public void childTenantAuditsAloneAndARefusalStopsTheAudit() {
        JSONObject child = Scenarios.load("ct-finar-audit.json");
        child.getJSONObject("context").put("tenantId", "t1");
        JSONObject out = Runner.run(child);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject refused = Scenarios.load("ct-finar-audit.json");
        // Every ctDoOperationSync post now returns status false, and the reply's message becomes
        // the result message unchanged.
        refused.getJSONObject("settings").getJSONObject("replies").putAll(JSONObject.parseObject(
            "{\"/v2/ap/ctDoOperationSync\": {\"status\": false, \"message\": \"5001 is not submitted\"}}"));
        out = Runner.run(refused);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertEquals("5001 is not submitted", out.getJSONObject("result").getString("message"));
        // The failed audit writes no change at all.
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }
}
