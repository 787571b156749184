/*
 * Runs the unsettle validator over four settle records. It asserts which records are kept from
 * unsettling and by which rule: written off or cross-tenant. Record 3 hits both rules, so it gets
 * two errors. The helper joins error pks in order, so repeats stay visible.
 */
package kd.fi.arapcommon.ct.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtUnSettleValidatorTest {
    /**
     * Joins each error's pk with single spaces, keeping order and duplicates. An empty array gives
     * an empty string.
     */
    private static String pks(JSONArray errors) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < errors.size(); i++) {
            b.append(errors.getJSONObject(i).getLongValue("pk")).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void keepsWrittenOffAndCrossTenantRecordsFromUnsettling() {
        JSONObject result = Scenarios.run("ct-unsettle-validator.json").getJSONObject("result");
        assertEquals("[4]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // Record 1 is written off, 2 is cross-tenant and 3 is both; record 3's two errors follow
        // in that order.
        assertEquals("1 2 3 3", pks(errors));
        String writtenOff = errors.getJSONObject(0).getString("message");
        String crossTenant = errors.getJSONObject(1).getString("message");
        // The two rules give different texts. Record 3's errors repeat them, which ties each of
        // its errors to one rule.
        assertNotEquals(writtenOff, crossTenant);
        assertEquals(writtenOff, errors.getJSONObject(2).getString("message"));
        assertEquals(crossTenant, errors.getJSONObject(3).getString("message"));
    }

    @Test
    public void letsCrossTenantRecordsThroughFromTheApiAndAllOutsideCrossTenant() {
        JSONObject fromApi = Scenarios.load("ct-unsettle-validator.json");
        // Marking the operation as coming from the API lets cross-tenant record 2 through.
        // Written-off records 1 and 3 still fail, and 3 now fails only once.
        fromApi.getJSONObject("run").put("option", JSONObject.parseObject("{\"isfromapi\": \"true\"}"));
        JSONObject result = Runner.run(fromApi).getJSONObject("result");
        assertEquals("[2,4]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("1 3", pks(result.getJSONArray("errors")));

        JSONObject off = Scenarios.load("ct-unsettle-validator.json");
        // Removing the app parameters lets all four records pass, the written-off ones included.
        off.getJSONObject("settings").remove("appParams");
        result = Runner.run(off).getJSONObject("result");
        assertEquals("[1,2,3,4]", result.getJSONArray("successPkIds").toJSONString());
    }
}
