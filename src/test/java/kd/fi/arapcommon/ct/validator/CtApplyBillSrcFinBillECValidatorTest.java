/*
 * Runs the apply-bill validator, which checks each apply bill's source financial bills against the
 * group tenant's copies. A bill is refused when any source differs or is absent. Switching the
 * config off and running as the group tenant both skip the check, with every bill passing and no
 * outbound call.
 */
package kd.fi.arapcommon.ct.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtApplyBillSrcFinBillECValidatorTest {
    @Test
    public void applyBillsWhoseSourceFinBillsDifferFromTheGroupsCopiesAreRefused() {
        JSONObject out = Scenarios.run("ct-apply-src-finbill-ec.json");
        JSONObject result = out.getJSONObject("result");
        // Bills 1 and 4 pass. Bill 2 fails on an amount and bill 3 on a missing source, with one
        // error each.
        assertEquals("[1,4]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(2, errors.size());
        // The amount message ends in a newline; the missing-bill message below does not.
        assertEquals("上游单据一致性检查：ap_finapbill（编号：AP-102）的“未结算金额”与租户“grp”的“未结算金额”不一致，请检查。\n",
            errors.getJSONObject(0).getString("message"));
        // bill 3's first failing source is the one the group lacks
        assertEquals("上游单据一致性检查：ap_finapbill（编号：AP-103）在租户“grp”不存在，请检查。", errors.getJSONObject(1).getString("message"));
        // One call goes to tenant grp, carrying four bill numbers in a single request that
        // includes passing bills' sources.
        JSONObject post = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("grp", post.getString("tenant"));
        assertEquals(4, post.getJSONObject("body").getJSONObject("data").getJSONArray("billno").size());
    }

    @Test
    public void noCheckWhenSwitchedOffOrOnTheGroupTenant() {
        JSONObject off = Scenarios.load("ct-apply-src-finbill-ec.json");
        // Replaces the whole config list with one entry that names this check with value false,
        // which lets all four bills pass.
        off.getJSONObject("data").put("ap_stdconfig", JSONArray.parseArray("[{\"id\": 1, \"key\": \"CtSrcFinBillECValidator\", \"value\": \"false\"}]"));
        JSONObject out = Runner.run(off);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject group = Scenarios.load("ct-apply-src-finbill-ec.json");
        // Tenant grp with account 1 is the group tenant, which never compares with itself.
        group.getJSONObject("context").put("tenantId", "grp");
        group.getJSONObject("context").put("accountId", "1");
        out = Runner.run(group);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));
    }
}
