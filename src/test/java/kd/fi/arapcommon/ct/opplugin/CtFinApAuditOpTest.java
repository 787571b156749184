/*
 * Drives the finance payable bill audit through the scenario runner from three starting points:
 * the default group context, a variant whose fourth bill points at a missing source, and a
 * child-tenant context. Each test reads the runner's output JSON and checks which primary keys
 * succeeded, the per-bill error messages, and the sorted web API posts built by
 * CtReceiveConfirmOpTest.posts.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtFinApAuditOpTest {
    @Test
    public void groupAuditChecksSyncedBillsWithTheirTenantsThenAsksThemToAudit() {
        JSONObject out = Scenarios.run("ct-finap-audit.json");
        JSONObject result = out.getJSONObject("result");
        // The two consistency errors below account for the two keys missing from the success list.
        assertEquals("[1,4,5]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // The first message ends with a newline and the second does not, so each string must match
        // exactly.
        assertEquals("协同单据一致性检查：ap_finapbill（编号：AP-2）的“应付金额”与租户“t1”的“应付金额”不一致，请检查。\n",
            errors.getJSONObject(0).getString("message"));
        assertEquals("协同单据一致性检查：ap_finapbill（编号：AP-3）在租户“t2”不存在，请检查。", errors.getJSONObject(1).getString("message"));
        // the premium bill 4 is not checked; it asks its tenant to audit the source-system bill of its source AP-1
        assertEquals("t1 /v2/ap/ap_finapbill/getList {\"data\":{\"billno\":[\"AP-1\",\"AP-2\"]},\"pageSize\":2,\"pageNo\":1}\n"
            + "t1 /v2/ap/ctDoOperationSync {\"ids\":[5001],\"operateKey\":\"audit\",\"entityKey\":\"ap_finapbill\"}\n"
            + "t2 /v2/ap/ap_finapbill/getList {\"data\":{\"billno\":[\"AP-3\"]},\"pageSize\":1,\"pageNo\":1}\n"
            + "t2 /v2/ap/ctDoPremiumOpSync {\"ids\":[5001],\"operateKey\":\"audit\",\"entityKey\":\"ap_finapbill\"}",
            CtReceiveConfirmOpTest.posts(out));
    }

    @Test
    public void aPremiumBillWhoseSourceIsGoneIsAuditedWithoutPremiumSync() {
        JSONObject s = Scenarios.load("ct-finap-audit.json");
        // Index 3 is the fourth bill in the data array; pointing its sourcebillid at 99 leaves it
        // without a source, yet it still succeeds.
        s.getJSONObject("data").getJSONArray("ap_finapbill").getJSONObject(3).put("sourcebillid", 99);
        JSONObject out = Runner.run(s);
        assertEquals("[1,4,5]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(false, CtReceiveConfirmOpTest.posts(out).contains("ctDoPremiumOpSync"));
    }

    @Test
    public void aChildTenantAuditsWithoutCheckOrSync() {
        JSONObject child = Scenarios.load("ct-finap-audit.json");
        // Tenant t1 with account 11 makes this a child run, so all five bills audit with no check
        // and no sync.
        child.getJSONObject("context").put("tenantId", "t1");
        child.getJSONObject("context").put("accountId", "11");
        JSONObject out = Runner.run(child);
        assertEquals("[1,2,3,4,5]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // A run that makes no call has no calls array at all, rather than an empty one.
        assertEquals(null, out.getJSONArray("calls"));
    }
}
