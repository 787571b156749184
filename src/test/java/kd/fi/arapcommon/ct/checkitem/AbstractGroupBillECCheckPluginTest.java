/*
 * Runs an example group check item. The group tenant posts the numbers of the org's synced bills
 * of the period to its tenant t1, compares the returned copies field by field, and fails with one
 * message for each bill that differs. The check passes without any call when run as the child
 * tenant or for an org with no synced bills.
 */
package kd.fi.arapcommon.ct.checkitem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Run through the payables app's example check item (examples/ApFinBillGroupECCheckPlugin). */
public class AbstractGroupBillECCheckPluginTest {
    @Test
    public void theGroupComparesTheOrgsSyncedBillsOfThePeriodWithItsTenant() {
        JSONObject out = Scenarios.run("ct-group-bill-ec-check.json");
        assertEquals(false, out.getJSONObject("result").getBoolean("isSuccess"));
        // Only AP-2 differs, so exactly one message comes back, naming its field and tenant t1.
        assertEquals("[\"ap_finapbill（编号：AP-2）的“往来户”与租户“t1”的“往来户”不一致，请检查。\\n\"]",
            out.getJSONObject("result").getJSONArray("messages").toJSONString());
        JSONObject post = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("t1", post.getString("tenant"));
        // Both synced bill numbers, AP-1 and AP-2, go in one request body.
        assertEquals("[\"AP-1\",\"AP-2\"]", post.getJSONObject("body").getJSONObject("data").getJSONArray("billno").toJSONString());
    }

    @Test
    public void passesOnAChildTenantAndWithoutSyncedBills() {
        JSONObject child = Scenarios.load("ct-group-bill-ec-check.json");
        // With the context tenant set to t1, the run acts as the child tenant and passes without
        // any outgoing call.
        child.getJSONObject("context").put("tenantId", "t1");
        JSONObject out = Runner.run(child);
        assertEquals(true, out.getJSONObject("result").getBoolean("isSuccess"));
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject none = Scenarios.load("ct-group-bill-ec-check.json");
        // Org 102 has no synced bills in the period, so there is nothing to compare and no call is
        // made.
        none.getJSONObject("run").getJSONObject("context").put("orgId", 102);
        out = Runner.run(none);
        assertEquals(true, out.getJSONObject("result").getBoolean("isSuccess"));
        assertEquals(null, out.getJSONArray("calls"));
    }
}
