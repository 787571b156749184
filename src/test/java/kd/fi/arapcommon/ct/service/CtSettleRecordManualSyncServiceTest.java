package kd.fi.arapcommon.ct.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Run through the manual-sync web API, which hands the loaded records to the service. */
public class CtSettleRecordManualSyncServiceTest {
    private static JSONObject param(JSONObject call) {
        return call.getJSONObject("body").getJSONArray("settleParamList").getJSONObject(0);
    }

    @Test
    public void sendsEachKeptRecordToItsTenantWithTheSourceSystemIdsOfItsBills() {
        JSONObject out = Scenarios.run("ct-settle-record-manual-sync.json");
        JSONObject result = out.getJSONObject("result").getJSONObject("data");
        assertEquals(4, result.getIntValue("totalCount"));
        assertEquals(2, result.getIntValue("successCount"));
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(2, calls.size());
        JSONObject sr1 = param(calls.getJSONObject(0));
        assertEquals("t1", calls.getJSONObject(0).getString("tenant"));
        assertEquals("[1,9501,95011,true]", JSONArray.toJSONString(new Object[] {sr1.get("srcSettleRecordId"),
            sr1.get("syncSysBillId"), sr1.get("syncSysBillEntryId"), sr1.get("diffCurrencySettle")}));
        // a cash bill has no source-system ids to look up
        assertEquals(0, sr1.getJSONArray("asstParam").getJSONObject(0).getIntValue("syncSysBillId"));
        JSONObject sr2 = param(calls.getJSONObject(1));
        assertEquals("t2", calls.getJSONObject(1).getString("tenant"));
        assertEquals(9503, sr2.getJSONArray("asstParam").getJSONObject(0).getIntValue("syncSysBillId"));
        assertEquals(95031, sr2.getJSONArray("asstParam").getJSONObject(0).getIntValue("syncSysBillEntryId"));
    }

    @Test
    public void aChildTenantSyncsOnlyWhenTheCallerSkipsTheCheckAndARefusedRecordFailsAlone() {
        JSONObject child = Scenarios.load("ct-settle-record-manual-sync.json");
        child.getJSONObject("context").put("tenantId", "t1");
        JSONObject out = Runner.run(child);
        assertEquals("当前环境不支持跨租户同步，请检查：1)是否启用多租户 2)是否为主租户",
            out.getJSONObject("result").getJSONObject("data").getString("message"));
        assertEquals(null, out.getJSONArray("calls"));

        child.getJSONObject("run").getJSONObject("params").put("skipEnvCheck", true);
        child.getJSONObject("settings").getJSONObject("replies").put("/v2/ap/ctSettleSync",
            JSONObject.parseObject("{\"status\": false, \"message\": \"bill 9501 is settled\"}"));
        out = Runner.run(child);
        JSONObject result = out.getJSONObject("result").getJSONObject("data");
        assertEquals(0, result.getIntValue("successCount"));
        assertEquals(2, result.getIntValue("failCount"));
        assertEquals("bill 9501 is settled", result.getJSONArray("details").getJSONObject(0).getString("failReason"));
    }
}
