package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApInvoiceUnAuditOpTest {
    @Test
    public void groupUnAuditAsksTheOrgTenantToUnAuditTheSourceInvoices() {
        JSONObject s = Scenarios.load("ct-ap-invoice-op.json");
        s.getJSONObject("settings").getJSONObject("operations").put("ap_invoice",
            JSONObject.parseObject("{\"unaudit\": [\"kd.fi.arapcommon.ct.opplugin.CtApInvoiceUnAuditOp\"]}"));
        s.getJSONObject("run").put("op", "unaudit");
        s.getJSONObject("data").getJSONArray("ap_invoice").forEach(b -> ((JSONObject) b).put("billstatus", "C"));
        JSONObject out = Runner.run(s);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("t1", calls.getJSONObject(0).getString("tenant"));
        assertEquals("{\"ids\":[5001,5002],\"operateKey\":\"unaudit\",\"entityKey\":\"ap_invoice\"}",
            calls.getJSONObject(0).getJSONObject("body").toJSONString());
    }
}
