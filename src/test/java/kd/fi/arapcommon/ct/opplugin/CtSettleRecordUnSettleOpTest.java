/*
 * Checks the settle record unsettle in the group tenant, which groups the records by org tenant
 * and sends each tenant one unsettle sync with its record ids. A child tenant sends nothing, and a
 * refusal fails the run.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtSettleRecordUnSettleOpTest {
    @Test
    public void groupUnsettleAsksEachOrgTenantToUnsettleItsCopiesOfTheRecords() {
        JSONObject out = Scenarios.run("ct-settle-record-unsettle.json");
        // Records 2 and 4 share tenant t2, so they travel in one list as [2,4].
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // record 3 is an automatic settlement and is not synced
        assertEquals("t1 /v2/ap/ctUnSettleSync {\"srcSettleRecordIdList\":[1],\"settleRecordEntity\":\"ap_settlerecord\"}\n"
            + "t2 /v2/ap/ctUnSettleSync {\"srcSettleRecordIdList\":[2,4],\"settleRecordEntity\":\"ap_settlerecord\"}",
            CtReceiveConfirmOpTest.posts(out));
    }

    @Test
    public void aChildTenantSendsNothingAndARefusalStopsTheUnsettle() {
        JSONObject child = Scenarios.load("ct-settle-record-unsettle.json");
        // Only the tenant changes, and posts returns an empty string for the child run.
        child.getJSONObject("context").put("tenantId", "t1");
        assertEquals("", CtReceiveConfirmOpTest.posts(Runner.run(child)));

        JSONObject refused = Scenarios.load("ct-settle-record-unsettle.json");
        // Every unsettle sync now returns status false, and its message becomes the result
        // message.
        refused.getJSONObject("settings").put("replies", JSONObject.parseObject(
            "{\"/v2/ap/ctUnSettleSync\": {\"status\": false, \"message\": \"record 11 is locked\"}}"));
        JSONObject out = Runner.run(refused);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertEquals("record 11 is locked", out.getJSONObject("result").getString("message"));
    }
}
