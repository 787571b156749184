/*
 * Runs the demo invoice-issue callback. It completes on the scenario's own arguments but throws a
 * NullPointerException when the only argument holds just an invoice code and number.
 */
package kd.fi.arapcommon.customer.ext;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class InvIssueCallbackImpl_DemoTest {
    @Test
    public void looksUpTheSourceBillsOfTheCallbacksBillsAndNeedsTheirList() {
        assertNull(Scenarios.run("inv-issue-callback-demo.json").getString("error"));

        JSONObject s = Scenarios.load("inv-issue-callback-demo.json");
        // Replaces the arguments with a single JSON string that has no bill list.
        s.getJSONObject("run").put("args", new JSONArray().fluentAdd("{\"invoiceCode\": \"044001\", \"invoiceNo\": \"0001\"}"));
        assertTrue(Runner.run(s).getString("error").startsWith("java.lang.NullPointerException"));
    }
}
