/*
 * Checks the controller that closes payment apply bills, by running the ct-apply-close scenario.
 * The default run must close bills 11 and 12 and send one call to the child tenant, listing source
 * ids 21 and 22 and answered by the controller class. The second test first asks with no ids, then
 * with id 13 alone. Each must succeed with no closed ids and no outgoing call. It then breaks one
 * source id so that the close fails with AP_APPLICLOSE_004.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApplyCloseApiControllerTest {
    /**
     * Puts the given ids under applyIds and runs the scenario with these params; called with no
     * arguments, the list is empty.
     */
    private static JSONObject close(Object... ids) {
        JSONObject p = new JSONObject();
        p.put("applyIds", Arrays.asList(ids));
        return Scenarios.runWith("ct-apply-close.json", "params", p);
    }

    @Test
    public void closesOpenApplyBillsAndAsksTheChildTenantToCloseTheirSources() {
        JSONObject out = Scenarios.run("ct-apply-close.json");
        JSONObject data = out.getJSONObject("result").getJSONObject("data");
        assertEquals("[11,12]", data.getJSONArray("successPkIds").toJSONString());
        JSONObject post = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("child", post.getString("tenant"));
        // Compared as sets, so the order in which the source ids reach the child tenant does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(21L, 22L)),
            new HashSet<>(post.getJSONObject("body").getJSONArray("applyIds").toJavaList(Long.class)));
        assertEquals(CtApplyCloseApiController.class.getName(), post.getString("answeredBy"));
    }

    @Test
    public void skipsEmptyOrClosedOnlyRequestsAndReportsAFailedClose() {
        for (JSONObject out : new JSONObject[] {close(), close(13)}) {
            assertEquals(true, out.getJSONObject("result").getBoolean("status"));
            assertEquals("[]", out.getJSONObject("result").getJSONObject("data").getJSONArray("successPkIds").toJSONString());
            assertNull(out.get("calls"));
        }
        JSONObject s = Scenarios.load("ct-apply-close.json");
        JSONArray bills = s.getJSONObject("data").getJSONArray("ap_payapply");
        // The only change from the default run is a source id that is not a number, so the failure
        // and the message naming 22x come from it.
        bills.getJSONObject(1).getJSONArray("entry").getJSONObject(0).put("e_srcsysbillid", "22x");
        JSONObject result = Runner.run(s).getJSONObject("result");
        assertEquals(false, result.getBoolean("status"));
        assertEquals(ApiErrorCode.AP_APPLICLOSE_004.getCode(), result.getString("errorCode"));
        assertTrue(result.getString("message"), result.getString("message").contains("22x"));
    }
}
