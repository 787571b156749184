/*
 * Runs the settle-record check against the tenant's copies, which are matched by source record id.
 * It asserts on the per-record messages and on the list query sent. The second test edits the
 * loaded scenario twice: once to exclude a field from comparison, once to make the tenant refuse.
 */
package kd.fi.arapcommon.ct.service.check;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** The tenant's copies are read through its settle-record list API with SettleRecordApiQueryPlugin (settings.listApis). */
public class CtSettleRecordECCheckServiceTest {
    @Test
    public void comparesEachRecordWithTheTenantsCopyFoundBySourceRecordId() {
        JSONObject out = Scenarios.run("ct-settle-record-ec-check.json");
        // Record 1 matches and is absent from the map. Record 2 differs in the red-flush flag, 3
        // in bill status, and 4 has no tenant copy. Only message 2 ends with a newline.
        assertEquals("{\"2\":\"ap_settlerecord（ID：2）的“已被红冲”与租户“t1”单据的“已被红冲”不一致，请检查。\\n\","
            + "\"3\":\"ap_settlerecord（ID：3）的“单据状态”与租户“t1”的“单据状态”不一致，请检查。\","
            + "\"4\":\"ap_settlerecord（ID：4）在租户“t1”不存在，请检查。\"}", out.getJSONObject("result").toJSONString());
        // All four source ids go in one page whose size equals the id count.
        assertEquals("{\"data\":{\"srcsettlerecordid\":[1,2,3,4]},\"pageSize\":4,\"pageNo\":1}",
            out.getJSONArray("calls").getJSONObject(0).getJSONObject("body").toJSONString());
    }

    @Test
    public void skipsTheStatusWhenAskedAndFailsWhenTheTenantRefuses() {
        JSONObject s = Scenarios.load("ct-settle-record-ec-check.json");
        // Excluding billstatus removes record 3's only difference, leaving keys 2 and 4.
        s.getJSONObject("run").getJSONArray("args").getJSONObject(0).put("noNeedCheckPropList", new String[] {"billstatus"});
        assertEquals("[\"2\",\"4\"]", JSONObject.toJSONString(Runner.run(s).getJSONObject("result").keySet()));

        JSONObject refused = Scenarios.load("ct-settle-record-ec-check.json");
        // A reply with status false surfaces as a KDBizException carrying the reply's message. It
        // is reported as the run's error instead of a result.
        refused.getJSONObject("settings").put("replies", JSONObject.parseObject(
            "{\"/v2/ap/ap_settlerecord/getListBySrcSysId\": {\"status\": false, \"message\": \"no access\"}}"));
        assertEquals("kd.bos.exception.KDBizException: no access", Runner.run(refused).getString("error"));
    }
}
