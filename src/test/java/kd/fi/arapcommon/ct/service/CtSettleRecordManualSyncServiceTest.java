/*
 * Runs the manual settle record sync through its web API and reads both the summary in result.data
 * and the settle sync posts. The first test checks what each sent record carries to its tenant.
 * The second checks the environment check and a per-record refusal. The third checks that a record
 * whose main bill entry sits in planentity still gets its source-system ids when it follows record
 * 1.
 */
package kd.fi.arapcommon.ct.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Run through the manual-sync web API, which hands the loaded records to the service. */
public class CtSettleRecordManualSyncServiceTest {
    /**
     * Reads the first settle parameter in a call's body.
     */
    private static JSONObject param(JSONObject call) {
        return call.getJSONObject("body").getJSONArray("settleParamList").getJSONObject(0);
    }

    @Test
    public void sendsEachKeptRecordToItsTenantWithTheSourceSystemIdsOfItsBills() {
        JSONObject out = Scenarios.run("ct-settle-record-manual-sync.json");
        JSONObject result = out.getJSONObject("result").getJSONObject("data");
        // Two of the four requested records are sent and succeed, matching the two calls below.
        assertEquals(4, result.getIntValue("totalCount"));
        assertEquals(2, result.getIntValue("successCount"));
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(2, calls.size());
        JSONObject sr1 = param(calls.getJSONObject(0));
        assertEquals("t1", calls.getJSONObject(0).getString("tenant"));
        // Record 1 carries source-system bill 9501, entry 95011, and the diffCurrencySettle flag
        // true.
        assertEquals("[1,9501,95011,true]", JSONArray.toJSONString(new Object[] {sr1.get("srcSettleRecordId"),
            sr1.get("syncSysBillId"), sr1.get("syncSysBillEntryId"), sr1.get("diffCurrencySettle")}));
        // a cash bill has no source-system ids to look up
        assertEquals(0, sr1.getJSONArray("asstParam").getJSONObject(0).getIntValue("syncSysBillId"));
        // The second call goes to t2, and its first asstParam entry does carry source-system ids
        // 9503 and 95031.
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
        // Without skipEnvCheck, the child tenant is refused by the environment check with a
        // message in result.data, and no call is made.
        assertEquals("当前环境不支持跨租户同步，请检查：1)是否启用多租户 2)是否为主租户",
            out.getJSONObject("result").getJSONObject("data").getString("message"));
        assertEquals(null, out.getJSONArray("calls"));

        // With skipEnvCheck the child run syncs, and a false ctSettleSync reply fails both
        // records, the first detail carrying the reply's message as failReason.
        child.getJSONObject("run").getJSONObject("params").put("skipEnvCheck", true);
        child.getJSONObject("settings").getJSONObject("replies").put("/v2/ap/ctSettleSync",
            JSONObject.parseObject("{\"status\": false, \"message\": \"bill 9501 is settled\"}"));
        out = Runner.run(child);
        JSONObject result = out.getJSONObject("result").getJSONObject("data");
        assertEquals(0, result.getIntValue("successCount"));
        assertEquals(2, result.getIntValue("failCount"));
        assertEquals("bill 9501 is settled", result.getJSONArray("details").getJSONObject(0).getString("failReason"));
    }

    @Test
    public void aServiceFeeRecordAfterANormalOneInTheSameTenantStillGetsItsSourceSystemIds() {
        JSONObject s = Scenarios.load("ct-settle-record-manual-sync.json");
        // Adds a planentity holding the two source-system text fields to the ap_finapbill
        // metadata.
        s.getJSONObject("meta").getJSONObject("ap_finapbill").put("planentity",
            JSONObject.parseObject("{\"p_srcsysbillid\": \"text\", \"p_srcsysbillentryid\": \"text\"}"));
        // Bill 504 has plan entry 5041 with source-system ids 9504 and 95041.
        s.getJSONObject("data").getJSONArray("ap_finapbill").add(JSONObject.parseObject(
            "{\"id\": 504, \"planentity\": [{\"id\": 5041, \"p_srcsysbillid\": \"9504\", \"p_srcsysbillentryid\": \"95041\"}]}"));
        // Record 5 is a manual settlement with main bill 504 and entry 5041, settled against a
        // cas_paybill entry.
        s.getJSONObject("data").getJSONArray("ap_settlerecord").add(JSONObject.parseObject(
            "{\"id\": 5, \"billno\": \"SR-5\", \"settleseq\": \"S5\", \"org\": 101, \"settletype\": \"manual\","
            + " \"settlerelation\": \"appaysettle\", \"settledate\": \"2024-01-12\", \"maincurrency\": 1,"
            + " \"billentity\": \"ap_finapbill\", \"mainbillid\": 504, \"mainbillentryid\": 5041, \"totalsettleamt\": 30,"
            + " \"settleentry\": 2, \"entry\": [{\"id\": 51, \"e_billentity\": \"cas_paybill\", \"billid\": 602,"
            + " \"billentryid\": 6021, \"settleamt\": 30, \"currency\": 1, \"e_settleentry\": 1}]}"));
        // Only records 1 and 5 are requested, so record 5 is handled after record 1.
        s.getJSONObject("run").getJSONObject("params").put("settleRecordIds", new int[] {1, 5});
        JSONObject out = Runner.run(s);
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(2, calls.size());
        JSONObject sr5 = param(calls.getJSONObject(1));
        // Record 5's source-system ids come from the plan entry: 9504 and 95041.
        assertEquals("[5,9504,95041]", JSONArray.toJSONString(new Object[] {sr5.get("srcSettleRecordId"),
            sr5.get("syncSysBillId"), sr5.get("syncSysBillEntryId")}));
    }
}
