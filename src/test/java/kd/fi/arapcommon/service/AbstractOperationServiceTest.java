/*
 * Drives the operation service through scenario runs and checks its answers: the ids that
 * succeeded and the bills listed as updated, or the error text for a refused request. The helper
 * replaces only the scenario's call arguments with one parsed request, so every refusal case runs
 * on the same stored data.
 */
package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

/** Runs through the payables app's example subclass, kd.fi.ap.service.ApBillOperationService. */
public class AbstractOperationServiceTest {
    @Test
    public void runsTheOperationAndAnswersTheIdsThatSucceeded() {
        // The stored scenario runs with its own arguments; "changes" lists, per entity, the bills
        // the run wrote.
        JSONObject out = Scenarios.run("operation-service.json");
        assertEquals("[1101,1102]", out.getJSONObject("result").getJSONArray("id").toJSONString());
        assertEquals(2, out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated").size());
    }

    @Test
    public void refusesBadRequestsAndReportsAFailedOperation() {
        // A request without billtype fails before any bill is read, and an empty id list is
        // refused on its own.
        assertEquals("java.lang.IllegalArgumentException: parameter 'billtype' is required",
            run("{\"id\": [1101], \"operation\": \"submit\"}").getString("error"));
        assertEquals("java.lang.IllegalArgumentException: parameter 'id' must not be empty",
            run("{\"id\": [], \"billtype\": \"ap_finapbill\", \"operation\": \"submit\"}").getString("error"));
        // Adding bill 1103 to the request turns the whole answer into the status error; no ids
        // come back.
        assertEquals("kd.bos.exception.KDBizException: 单据状态为 C，不能执行 submit",
            run("{\"id\": [1101, 1103], \"billtype\": \"ap_finapbill\", \"operation\": \"submit\"}").getString("error"));
    }

    private static JSONObject run(String request) {
        // Wraps the request in a one-element args array, so only the call arguments differ from
        // the stored scenario.
        return Scenarios.runWith("operation-service.json", "args", new JSONArray().fluentAdd(JSONObject.parseObject(request)));
    }
}
