/*
 * Checks which invoice-cloud call the EC service records for each entity and operation. The first
 * test runs the scenario as loaded. The second test edits run.param in one loaded scenario, first
 * the operation and then the entity and its data entities, and reruns it, so each step keeps the
 * earlier edits.
 */
package kd.fi.arapcommon.invcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ConsolidatedInvoiceECServiceTest {
    @Test
    public void sendsSubmittedInvoicesWithTheirSerialNumbersToTheInvoiceCloud() {
        JSONArray calls = Scenarios.run("consolidated-invoice-ec.json").getJSONArray("calls");
        // INV-002 has no serial number: not sent
        assertEquals(1, calls.size());
        assertEquals("rim.FpzsService.billCreate", calls.getJSONObject(0).getString("service"));
        JSONObject request = calls.getJSONObject(0).getJSONArray("params").getJSONObject(0);
        assertEquals("INV-001", request.getString("billNo"));
        assertEquals("02", request.getString("bussinSysBillStatus"));
        // Each serial number of the bill is sent in order, with billAmount "0".
        assertEquals("[{\"billAmount\":\"0\",\"serialNo\":\"001\"},{\"billAmount\":\"0\",\"serialNo\":\"002\"}]",
            request.getJSONArray("invoiceData").toJSONString());
    }

    @Test
    public void routesEachEntityAndOperationToItsCall() {
        JSONObject s = Scenarios.load("consolidated-invoice-ec.json");
        JSONObject param = s.getJSONObject("run").getJSONObject("param");
        param.put("operation", "delete");
        JSONArray calls = Runner.run(s).getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("rim.FpzsService.statusUpdate", calls.getJSONObject(0).getString("service"));
        // A delete becomes a statusUpdate call carrying status 61.
        assertEquals("61", calls.getJSONObject(0).getJSONArray("params").getJSONObject(0).getString("bussinSysBillStatus"));

        param.put("operation", "audit");
        // An audit on this entity records no call, so calls is absent rather than an empty array.
        assertNull(Runner.run(s).getJSONArray("calls"));

        // The operation is still audit. Switched to ap_payapply bill 5001, the run does record a
        // call, for bill PA-001 with status 11.
        param.fluentPut("entityName", "ap_payapply").put("dataEntities", JSONObject.parseObject("{\"$entity\": \"ap_payapply\", \"$ids\": [5001]}"));
        JSONObject update = Runner.run(s).getJSONArray("calls").getJSONObject(0).getJSONArray("params").getJSONObject(0);
        assertEquals("PA-001", update.getString("billNo"));
        assertEquals("11", update.getString("bussinSysBillStatus"));
    }
}
