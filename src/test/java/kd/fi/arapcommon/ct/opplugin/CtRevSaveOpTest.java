/*
 * Checks the receivable save that reports receive confirmation write-offs. A child tenant sends
 * the written-off source numbers to the group, the group tenant saves without any call, and a
 * refused report fails every bill.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtRevSaveOpTest {
    @Test
    public void childTenantSaveReportsTheWrittenOffSourceNumbersToTheGroup() {
        JSONObject out = Scenarios.run("ct-rev-save.json");
        assertEquals("[1,2,3]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(1, calls.size());
        assertEquals("grp", calls.getJSONObject(0).getString("tenant"));
        assertEquals("/v2/ar/receiveConfirmBillWriteOff", calls.getJSONObject(0).getString("url"));
        // Both numbers, AR-1 and AR-2, go in a single post.
        assertEquals("[\"AR-1\",\"AR-2\"]", calls.getJSONObject(0).getJSONObject("body").getJSONArray("billNos").toJSONString());
    }

    @Test
    public void groupTenantSavesAloneAndARefusalStopsTheSave() {
        JSONObject group = Scenarios.load("ct-rev-save.json");
        group.getJSONObject("context").put("tenantId", "grp");
        group.getJSONObject("context").put("accountId", "1");
        JSONObject out = Runner.run(group);
        assertEquals("[1,2,3]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject refused = Scenarios.load("ct-rev-save.json");
        // Replacing replies makes the group refuse the write-off, and the reply message is
        // appended to the fixed failure prefix.
        refused.getJSONObject("settings").put("replies", JSONObject.parseObject(
            "{\"/v2/ar/receiveConfirmBillWriteOff\": {\"status\": false, \"message\": \"AR-2 not found\"}}"));
        JSONObject result = Runner.run(refused).getJSONObject("result");
        assertEquals(false, result.getBoolean("success"));
        assertEquals("跨租户协同调用目标单据API失败：AR-2 not found", result.getString("message"));
        // After the refusal no bill is in the success list, including bills the reply does not
        // name.
        assertEquals("[]", result.getJSONArray("successPkIds").toJSONString());
    }
}
