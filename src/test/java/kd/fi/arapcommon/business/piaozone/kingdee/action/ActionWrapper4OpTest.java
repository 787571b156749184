/*
 * Checks the operation wrapper that asks the invoice-cloud service rim.FpzsService.delete to
 * remove each bill's images and collects errors keyed by bill pk. With the scenario's default
 * reply there are no errors and no data changes. With a refusing reply every bill gets an error
 * and has its status written back.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ActionWrapper4OpTest {
    @Test
    public void asksTheInvoiceCloudToDeleteEachBill() {
        JSONObject out = Scenarios.run("invoice-cloud-delete.json");
        assertEquals("[]", out.getJSONObject("result").getJSONArray("errors").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        // Two calls are recorded. The second is the delete for bill 1002, whose first param is a
        // JSON string of entity id and bill id.
        assertEquals(2, calls.size());
        assertEquals("rim.FpzsService.delete", calls.getJSONObject(1).getString("service"));
        assertEquals("{\"entityId\":\"ap_finapbill\",\"billId\":1002}", calls.getJSONObject(1).getJSONArray("params").getString(0));
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void aRefusalNamesTheBillAndSetsItBackToSaved() {
        JSONObject s = Scenarios.load("invoice-cloud-delete.json");
        // Overriding the reply with an errcode makes the service refuse. Each error message is the
        // bill number, a fixed delete prefix and the reply's description.
        s.getJSONObject("settings").getJSONObject("replies").put("rim.FpzsService.delete", JSONObject.parseObject("{\"errcode\": \"9001\", \"description\": \"影像已归档\"}"));
        JSONObject out = Runner.run(s);
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals(2, errors.size());
        assertEquals(1001L, errors.getJSONObject(0).getLongValue("pk"));
        assertEquals("AP-001: 删除影像,影像已归档", errors.getJSONObject(0).getString("message"));
        // The [B, A] pair shows the second bill's billstatus being moved back from B to A after
        // the refusal.
        assertEquals("[\"B\",\"A\"]", out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated").getJSONObject(1)
            .getJSONArray("billstatus").toJSONString());
    }
}
