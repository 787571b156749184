/*
 * Exercises the validator run when an org finishes payables initialization. The validator compares
 * the org's submitted period bills with the group tenant's copies and refuses every init whose org
 * has a difference. The second test changes the config switch, and then the tenant, so that
 * nothing is compared and no call is recorded.
 */
package kd.fi.arapcommon.ct.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApAntFinishInitValidatorTest {
    @Test
    public void everyInitOfAnOrgWithPeriodBillsDifferingFromTheGroupIsRefused() {
        JSONObject out = Scenarios.run("ct-ap-ant-finish-init-validator.json");
        JSONObject result = out.getJSONObject("result");
        // Of inits 1, 2 and 3, only 2 passes.
        assertEquals("[2]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // Four errors for two refused inits: each differing bill yields one error per affected
        // init, so 1 and 3 each appear twice, in the order shown below.
        assertEquals(4, errors.size());
        // Each message starts with the check's heading and a newline. The amount message keeps a
        // trailing newline, while the missing-bill message does not.
        assertEquals("上游单据一致性检查：\nap_finapbill（编号：AP-1）的“未结算金额”与租户“grp”的“未结算金额”不一致，请检查。\n",
            errors.getJSONObject(0).getString("message"));
        assertEquals("上游单据一致性检查：\nap_busbill（编号：BUS-4）在租户“grp”不存在，请检查。", errors.getJSONObject(3).getString("message"));
        assertEquals("[1,3,1,3]", JSONArray.toJSONString(errors.stream().map(e -> ((JSONObject) e).get("pk")).toArray()));
        // only submitted period bills are compared
        assertEquals("[\"AP-1\",\"AP-2\"]", out.getJSONArray("calls").getJSONObject(0).getJSONObject("body").getJSONObject("data")
            .getJSONArray("billno").toJSONString());
    }

    @Test
    public void noCheckUnlessSwitchedToFalseOrOnTheGroupTenant() {
        JSONObject on = Scenarios.load("ct-ap-ant-finish-init-validator.json");
        // With the first ap_stdconfig value set to true, every init passes and no call is
        // recorded.
        on.getJSONObject("data").getJSONArray("ap_stdconfig").getJSONObject(0).put("value", "true");
        JSONObject out = Runner.run(on);
        assertEquals("[1,2,3]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject group = Scenarios.load("ct-ap-ant-finish-init-validator.json");
        // Running as tenant grp with account 1 makes this the group tenant itself, which skips the
        // comparison.
        group.getJSONObject("context").put("tenantId", "grp");
        group.getJSONObject("context").put("accountId", "1");
        out = Runner.run(group);
        assertEquals("[1,2,3]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));
    }
}
