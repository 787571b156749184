/*
 * Checks the finance receivable bill submit. A child tenant checks its source business bills
 * against the group and then registers its own period bills for sync, while a group tenant does
 * neither.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtFinArSubmitOpTest {
    @Test
    public void submitChecksTheSourceBusinessBillsThenSyncsOwnPeriodBillsToTheGroup() {
        JSONObject out = Scenarios.run("ct-finar-submit.json");
        JSONObject result = out.getJSONObject("result");
        // Bill 2 fails the receivable amount check and appears in the errors array with its pk.
        assertEquals("[1,3,4]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("[{\"pk\":2,\"message\":\"上游单据一致性检查：ar_busbill（编号：ARB-302）的“应收金额”与租户“grp”的“应收金额”不一致，请检查。\\n\"}]",
            result.getJSONArray("errors").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        // There are exactly two calls: the getList lookup of the source business bills, then the
        // sync registration.
        assertEquals(2, calls.size());
        assertEquals("/v2/ar/ar_busbill/getList", calls.getJSONObject(0).getString("url"));
        // without need_ct_sync only the period bill 4 goes; bill 3 came from the group
        assertEquals("{tenantCode=grp, accountId=1, ruleId=finar-sync, entityKey=ar_finarbill, billIds=[4]}", calls.getJSONObject(1).getString("param"));
    }

    @Test
    public void theGroupTenantNeitherChecksNorSyncs() {
        JSONObject group = Scenarios.load("ct-finar-submit.json");
        // Tenant grp with account 1 makes this the group run, so all four bills submit and no
        // calls array is written.
        group.getJSONObject("context").put("tenantId", "grp");
        group.getJSONObject("context").put("accountId", "1");
        JSONObject out = Runner.run(group);
        assertEquals("[1,2,3,4]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));
    }
}
