package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApInvoiceAuditOpTest {
    @Test
    public void groupAuditAsksTheOrgTenantToAuditTheSourceInvoicesOfSyncedInvoices() {
        JSONObject out = Scenarios.run("ct-ap-invoice-op.json");
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("t1", calls.getJSONObject(0).getString("tenant"));
        assertEquals("{\"ids\":[5001,5002],\"operateKey\":\"audit\",\"entityKey\":\"ap_invoice\"}",
            calls.getJSONObject(0).getJSONObject("body").toJSONString());
    }

    @Test
    public void aChildTenantSendsNothingAndARefusalStopsTheAudit() {
        JSONObject child = Scenarios.load("ct-ap-invoice-op.json");
        child.getJSONObject("context").put("tenantId", "t1");
        JSONObject out = Runner.run(child);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject refused = Scenarios.load("ct-ap-invoice-op.json");
        refused.getJSONObject("settings").getJSONObject("replies").put("/v2/ap/ctDoOperationSync",
            JSONObject.parseObject("{\"status\": false, \"message\": \"5001 is locked\"}"));
        out = Runner.run(refused);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertEquals("5001 is locked", out.getJSONObject("result").getString("message"));
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }
}
