/*
 * Checks the freeze controller: asked entries of the org's payment apply bills move from unfreeze
 * to partfreeze or allfreeze, and one ap_freezelog row is created for each frozen entry. Asking
 * for another entity must throw and write nothing.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtApplyFreezeApiControllerTest {
    @Test
    public void freezesTheAskedEntriesOfTheOrgsApplyBillsAndLogsEachEntry() {
        JSONObject out = Scenarios.run("ct-apply-freeze.json");
        assertEquals(true, out.getJSONObject("result").getBoolean("status"));
        // Each updated bill holds every changed field as a [before, after] pair, which is why
        // freezestate is read as a two-item array.
        JSONArray updated = out.getJSONObject("changes").getJSONObject("ap_payapply").getJSONArray("updated");
        // PA-3 belongs to another org and stays as it was
        assertEquals(2, updated.size());
        assertEquals("[\"unfreeze\",\"partfreeze\"]", updated.getJSONObject(0).getJSONArray("freezestate").toJSONString());
        assertEquals("[\"unfreeze\",\"allfreeze\"]", updated.getJSONObject(1).getJSONArray("freezestate").toJSONString());
        JSONArray logs = out.getJSONObject("changes").getJSONObject("ap_freezelog").getJSONArray("created");
        // Each log row is flattened to bill number, entry id and reason, so content and order are
        // checked in one comparison.
        assertEquals("[\"PA-1 70011 group freeze\",\"PA-2 70021 group freeze\"]", JSONArray.toJSONString(logs.stream().map(l -> (JSONObject) l)
            .map(l -> l.getString("billno") + " " + l.getString("billentryid") + " " + l.getString("freezereason")).toArray()));
    }

    @Test
    public void onlyPaymentApplyBillsAreFrozen() {
        // freezeVO is a JSON string nested inside the params, hence the double escaping; here it
        // names the finance payable entity.
        JSONObject out = Scenarios.runWith("ct-apply-freeze.json", "params",
            JSONObject.parseObject("{\"freezeVO\": \"{\\\"billEntity\\\":\\\"ap_finapbill\\\",\\\"pkIds\\\":[7001]}\"}"));
        assertTrue(out.getString("error").contains("billEntity not supported:ap_finapbill"));
        // An empty changes object shows the refusal comes before any bill or log is written.
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }
}
