/*
 * Checks the manual settle-record sync. The loaded records are synced and each gets a detail entry
 * with its bill number and status. An unlisted entity throws before any outgoing call. An unknown
 * id gives a not-found message. A refused reply produces a message with one part per record.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtSettleRecordManualSyncTestApiControllerTest {
    @Test
    public void syncsTheLoadedRecordsAndCountsThem() {
        JSONObject result = Scenarios.run("ct-settle-record-manual-sync.json").getJSONObject("result");
        assertEquals(true, result.getBoolean("status"));
        // Reduces details to "billNo status" pairs; both records must report success, in load
        // order.
        assertEquals("[\"SR-1 success\",\"SR-2 success\"]", JSONObject.toJSONString(result.getJSONObject("data").getJSONArray("details").stream()
            .map(d -> ((JSONObject) d).getString("billNo") + " " + ((JSONObject) d).getString("status")).toArray()));
    }

    @Test
    public void refusesUnlistedEntitiesAndReportsMissingRecordsAndFailures() {
        JSONObject out = Scenarios.runWith("ct-settle-record-manual-sync.json", "params",
            JSONObject.parseObject("{\"settleRecordEntity\": \"ap_finapbill\", \"settleRecordIds\": [501]}"));
        // A wrong entity ends in a thrown KDBizException rather than a failed result, and before
        // any outgoing call.
        assertTrue(out.getString("error").contains("KDBizException"));
        assertEquals(null, out.getJSONArray("calls"));

        out = Scenarios.runWith("ct-settle-record-manual-sync.json", "params",
            JSONObject.parseObject("{\"settleRecordEntity\": \"ap_settlerecord\", \"settleRecordIds\": [77]}"));
        // Id 77 matches no settle record, so the run returns the not-found message.
        assertEquals("未找到对应的结算记录", out.getJSONObject("result").getString("message"));

        JSONObject refused = Scenarios.load("ct-settle-record-manual-sync.json");
        // Replaces the stubbed reply of the ctSettleSync endpoint with a refusal. The message then
        // joins, for each record, its settle number, bill number and the reply's reason, locked.
        refused.getJSONObject("settings").getJSONObject("replies").put("/v2/ap/ctSettleSync",
            JSONObject.parseObject("{\"status\": false, \"message\": \"locked\"}"));
        out = Runner.run(refused);
        assertEquals("结算序号S1 主方单据编号SR-1 失败原因：locked；结算序号S2 主方单据编号SR-2 失败原因：locked；",
            out.getJSONObject("result").getString("message"));
    }
}
