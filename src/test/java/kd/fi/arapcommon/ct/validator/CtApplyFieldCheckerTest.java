/*
 * Submits apply bills through the field-check validator. An apply whose source payable entry has
 * settled amounts differing from the group tenant's copy is refused. Only apply 1 fails. The test
 * also inspects the single request to the group tenant, whose parameters sit as JSON text inside
 * the body.
 */
package kd.fi.arapcommon.ct.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Runs through CtApplyFieldCheckValidator, the validator that builds the checker. */
public class CtApplyFieldCheckerTest {
    @Test
    public void applyWhoseSourceEntryDiffersFromTheGroupCopyIsKeptFromSubmitting() {
        JSONObject out = Scenarios.run("ct-apply-field-check.json");
        JSONObject result = out.getJSONObject("result");
        assertEquals("[2,3]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals(1L, errors.getJSONObject(0).getLongValue("pk"));
        // The message names the source bill, the entry row counted from 1 (row 2 here) and the two
        // amount fields compared.
        assertEquals("源财务应付单（单据编号：AP-101）明细分录中的第2行的已结算金额/未结算金额与目标租户数据不一致，提交失败。",
            errors.getJSONObject(0).getString("message"));
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("grp", calls.getJSONObject(0).getString("tenant"));
        // ctBillFieldCheckParam is itself JSON text, so it is parsed again.
        JSONObject asked = JSONObject.parseObject(calls.getJSONObject(0).getJSONObject("body").getString("ctBillFieldCheckParam"));
        // Source bills are requested by id, 201 and 202.
        assertEquals("[201,202]", asked.getJSONArray("billIds").toJSONString());
        // The requested fields are compared as a whole array: the two amounts followed by the two
        // source-system id fields, in this order.
        assertEquals("[\"settledamt\",\"unsettleamt\",\"e_srcsysbillid\",\"e_srcsysbillentryid\"]", asked.getJSONArray("requiredFields").toJSONString());
    }

    @Test
    public void groupTenantDoesNotCheck() {
        JSONObject group = Scenarios.load("ct-apply-field-check.json");
        // As the group tenant, every apply passes and no call is recorded.
        group.getJSONObject("context").put("tenantId", "grp");
        group.getJSONObject("context").put("accountId", "1");
        JSONObject out = Runner.run(group);
        assertEquals("[1,2,3]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));
    }
}
