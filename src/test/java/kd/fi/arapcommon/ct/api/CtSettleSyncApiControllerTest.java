/*
 * Checks the settle sync controller. Records not yet synced are settled on the local copies of the
 * sender's bills through ap.appaysettle.assignSettle. Each new record is marked with the id of its
 * source record. An unknown relation or a cash bill that failed to sync stops the run before
 * anything is written. A request whose records were all synced before makes no call.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtSettleSyncApiControllerTest {
    /**
     * Gives direct access to the settleParamList of the request so a test can alter each parameter
     * before running.
     */
    private static JSONArray params(JSONObject scenario) {
        return scenario.getJSONObject("run").getJSONObject("params").getJSONArray("settleParamList");
    }

    @Test
    public void settlesTheNotYetSyncedRecordsOnLocalBillsAndMarksTheNewRecordWithItsSource() {
        JSONObject out = Scenarios.run("ct-settle-sync.json");
        assertEquals(true, out.getJSONObject("result").getBoolean("status"));
        // Record 21 gets srcsettlerecordid changed from 0 to 1, the id of the sender's record it
        // settles.
        assertEquals("{\"ap_settlerecord\":{\"updated\":[{\"id\":\"21\",\"srcsettlerecordid\":[0,1]}]}}", out.getJSONObject("changes").toJSONString());
        JSONObject settle = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("ap.appaysettle.assignSettle", settle.getString("service"));
        JSONObject param = settle.getJSONArray("params").getJSONObject(0);
        // record 5 was synced before; the cash bill 601/6011 of the sender is the local 8601/86011
        assertEquals(1, param.getJSONArray("mainDetailParamList").size());
        JSONObject main = param.getJSONArray("mainDetailParamList").getJSONObject(0);
        JSONObject asst = param.getJSONArray("asstDetailParamList").getJSONObject(0);
        // One string checks the local main detail, the local cash bill and entry on the assistant
        // side, and source record id 1 in its match values.
        assertEquals("9501/95011 8601/86011 1", main.getString("billId") + "/" + main.getString("billEntryId") + " "
            + asst.getString("billId") + "/" + asst.getString("billEntryId") + " " + asst.getJSONObject("matchFieldValues").getString("srcSettleRecordId"));
    }

    @Test
    public void refusesUnknownRelationsAndUnsyncedCashBillsAndSkipsSyncedRecords() {
        JSONObject unknown = Scenarios.load("ct-settle-sync.json");
        // Every parameter gets the unknown relation none, so the run fails with ctSettleSync_001
        // and calls no service.
        params(unknown).forEach(p -> ((JSONObject) p).put("settleRelation", "none"));
        JSONObject out = Runner.run(unknown);
        assertEquals("ctSettleSync_001", out.getJSONObject("result").getString("errorCode"));
        assertEquals(null, out.getJSONArray("calls"));

        JSONObject unpaid = Scenarios.load("ct-settle-sync.json");
        // Setting the cash bill's billstatus to C makes the run throw, naming cas_paybill id 601,
        // with nothing written.
        unpaid.getJSONObject("data").getJSONArray("cas_paybill").getJSONObject(0).put("billstatus", "C");
        out = Runner.run(unpaid);
        assertTrue(out.getString("error").contains("存在同步失败的cas_paybill，单据ID：[601]"));
        assertEquals("{}", out.getJSONObject("changes").toJSONString());

        JSONObject synced = Scenarios.load("ct-settle-sync.json");
        // Dropping the second parameter leaves only the record synced before, so the run only
        // reports completion and calls nothing.
        params(synced).remove(1);
        out = Runner.run(synced);
        assertEquals("结算同步接口执行完成。", out.getJSONObject("result").getString("message"));
        assertEquals(null, out.getJSONArray("calls"));
    }
}
