/*
 * Runs the finish-init operation over two keys. Key 1 is refused because a prepaid bill's
 * unsettled amount on its first detail row differs from the source tenant, key 2 passes, and the
 * run then ends at the licence check.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

/** The stand-in's licence check always refuses, so the notices to tenants behind it cannot run here. */
public class CtFinishInitOpTest {
    @Test
    public void finishInitRefusesOrgsWhosePrepaidBillsDifferFromTheirTenantThenStopsAtTheLicence() {
        JSONObject out = Scenarios.run("ct-finish-init.json");
        JSONObject result = out.getJSONObject("result");
        assertEquals("[2]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("[{\"pk\":1,\"message\":\"期初预付单（单据编号：PB-1）明细分录中的第1行的未结算金额与源租户数据不一致，请检查。\"}]",
            result.getJSONArray("errors").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        // The licence check is the last of three calls, so no tenant notice follows it.
        assertEquals("checkGrayLicense", calls.getJSONObject(calls.size() - 1).getString("call"));
        assertEquals(3, calls.size());
    }
}
