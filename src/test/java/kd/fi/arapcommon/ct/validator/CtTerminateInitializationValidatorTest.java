/*
 * Runs finish-init on ap_init with only the terminate-initialization validator bound. Each tenant
 * is asked in turn for the source entries of its org's prepaid bills. Init 1 is refused for one
 * differing entry. A child tenant running the same operation skips the check.
 */
package kd.fi.arapcommon.ct.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtTerminateInitializationValidatorTest {
    /**
     * Loads a fresh scenario and binds the validator to the finishinit operation, so each test
     * edits its own copy.
     */
    private static JSONObject scenario() {
        JSONObject s = Scenarios.load("ct-finish-init.json");
        s.getJSONObject("settings").put("operations", JSONObject.parseObject(
            "{\"ap_init\": {\"finishinit\": [\"kd.fi.arapcommon.ct.validator.CtTerminateInitializationValidator\"]}}"));
        return s;
    }

    @Test
    public void eachTenantComparesThePrepaidBillsOfItsOrgsAndAnOrgWithDifferencesIsRefused() {
        JSONObject out = Runner.run(scenario());
        assertEquals("[2]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // The whole errors array is compared as text, so there is exactly one error: init 1, with
        // row 1's unsettled amount.
        assertEquals("[{\"pk\":1,\"message\":\"期初预付单（单据编号：PB-1）明细分录中的第1行的未结算金额与源租户数据不一致，请检查。\"}]",
            out.getJSONObject("result").getJSONArray("errors").toJSONString());
        // each tenant is asked for the source entries of its own org's bills
        assertEquals("t1", out.getJSONArray("calls").getJSONObject(0).getString("tenant"));
        assertEquals("t2", out.getJSONArray("calls").getJSONObject(1).getString("tenant"));
    }

    @Test
    public void aChildTenantIsNotChecked() {
        JSONObject child = scenario();
        // Running as t1, one of the tenants asked above, makes this a child tenant, so nothing is
        // compared.
        child.getJSONObject("context").put("tenantId", "t1");
        JSONObject out = Runner.run(child);
        assertEquals("[1,2]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));
    }
}
