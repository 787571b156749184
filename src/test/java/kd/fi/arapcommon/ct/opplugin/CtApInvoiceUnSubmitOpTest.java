package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApInvoiceUnSubmitOpTest {
    @Test
    public void groupUnSubmitAsksTheOrgTenantToUnSubmitTheSourceInvoices() {
        JSONObject s = Scenarios.load("ct-ap-invoice-op.json");
        s.getJSONObject("settings").getJSONObject("operations").put("ap_invoice",
            JSONObject.parseObject("{\"unsubmit\": [\"kd.fi.arapcommon.ct.opplugin.CtApInvoiceUnSubmitOp\"]}"));
        s.getJSONObject("run").put("op", "unsubmit");
        s.getJSONObject("data").getJSONArray("ap_invoice").forEach(b -> ((JSONObject) b).put("billstatus", "B"));
        JSONObject out = Runner.run(s);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("t1", calls.getJSONObject(0).getString("tenant"));
        assertEquals("{\"ids\":[5001,5002],\"operateKey\":\"unsubmit\",\"entityKey\":\"ap_invoice\"}",
            calls.getJSONObject(0).getJSONObject("body").toJSONString());
    }
}
