/*
 * Checks the apply-pay submit plugin on a child tenant. A bill whose source financial payable was
 * not synced to the group is refused with a message naming AP-102. The child's own bills 1 and 4
 * are queued for sync to the group in one arap_ctsyncbill call. On the group tenant every bill
 * submits and no call is made.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApplyPaySubmitOpTest {
    @Test
    public void submitRefusesApplyBillsOfUnsyncedSourcesAndSyncsTheChildsOwnBillsToTheGroup() {
        JSONObject out = Scenarios.run("ct-apply-pay-submit.json");
        JSONObject result = out.getJSONObject("result");
        // Bill 2 is the refused one; bills 1, 3 and 4 submit.
        assertEquals("[1,3,4]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("[{\"pk\":2,\"message\":\"源财务应付单（编号：AP-102）未同步到集团租户，不能提交付款申请。\"}]",
            result.getJSONArray("errors").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("arap_ctsyncbill", calls.getJSONObject(0).getString("scene"));
        // bill 3 came from the group and is not synced back
        assertEquals("[\"ap_payapply#1\",\"ap_payapply#4\"]", calls.getJSONObject(0).getJSONArray("businessInfo").toJSONString());
        // The param reads as a map's toString: group tenant grp, account 1, rule payapply-sync,
        // entity ap_payapply and bill ids 1 and 4.
        assertEquals("{tenantCode=grp, accountId=1, ruleId=payapply-sync, entityKey=ap_payapply, billIds=[1, 4]}",
            calls.getJSONObject(0).getString("param"));
    }

    @Test
    public void theGroupTenantNeitherChecksNorSyncs() {
        JSONObject group = Scenarios.load("ct-apply-pay-submit.json");
        group.getJSONObject("context").put("tenantId", "grp");
        group.getJSONObject("context").put("accountId", "1");
        JSONObject out = Runner.run(group);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));
    }
}
