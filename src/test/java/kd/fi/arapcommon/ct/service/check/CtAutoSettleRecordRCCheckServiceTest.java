/*
 * Runs the auto-settle record consistency check through the scenario host and asserts on two
 * things: the failure messages it returns, keyed by record, and the request it sends to the other
 * tenant. The scenario file supplies the records and the tenant's replies. Each test loads its own
 * copy, edits it in memory and runs it, so the tests share no state.
 */
package kd.fi.arapcommon.ct.service.check;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** The other tenant's auto-settle records come from settings.replies, or from this module's own API on the shared store. */
public class CtAutoSettleRecordRCCheckServiceTest {
    /**
     * Message template whose %s takes the record's bill number, so each expected message is built
     * with String.format.
     */
    private static final String MSG = "结算记录（单据编号：%s）的“结算金额，结算金额本位币”与租户“t1”的“结算金额，结算金额本位币”不一致，请检查。";

    @Test
    public void flagsRecordsWhoseAssociatedOrMainAmountsDifferOrAreMissing() {
        JSONObject out = Scenarios.run("ct-auto-settle-record-rc-check.json");
        // Element 1 of the result array maps record keys to messages. With two entries, keys 2 and
        // 3 fail and key 1 passes.
        JSONObject result = out.getJSONArray("result").getJSONObject(1);
        assertEquals(2, result.size());
        assertEquals(String.format(MSG, "A3"), result.getString("2"));
        assertEquals(String.format(MSG, "S3"), result.getString("3"));
        // The first recorded call carries its query as JSON text under selectParam, so the text is
        // parsed a second time before its fields are read.
        JSONObject sent = JSONObject.parseObject(out.getJSONArray("calls").getJSONObject(0).getJSONObject("body").getString("selectParam"));
        assertEquals("ap_settlerecord 2026-01-01 2026-01-31", sent.getString("entityName") + " " + sent.getString("beginDate") + " " + sent.getString("endDate"));
        // Three main bill numbers are sent while only two records fail, so passing records are
        // asked for too.
        assertEquals(3, sent.getJSONArray("mainBillNo").size());
    }

    @Test
    public void flagsAMainTotalDifferenceAndTheDateRangeLimitsTheTenantsRecords() {
        JSONObject s = Scenarios.load("ct-auto-settle-record-rc-check.json");
        JSONArray rows = s.getJSONObject("settings").getJSONObject("replies").getJSONObject("/v2/ap/ap_settlerecord/getCTAutoSettleRecord").getJSONArray("data");
        // Raising the local main total on the first two reply rows makes record 1 (bill S1) fail
        // on the main amount alone.
        rows.getJSONObject(0).put("localtotalsettleamt", 99);
        rows.getJSONObject(1).put("localtotalsettleamt", 99);
        assertEquals(String.format(MSG, "S1"), Runner.run(s).getJSONArray("result").getJSONObject(1).getString("1"));

        JSONObject own = Scenarios.load("ct-auto-settle-record-rc-check.json");
        // Without replies, the call is answered by the module's own controller reading the shared
        // store.
        own.getJSONObject("settings").remove("replies");
        JSONObject out = Runner.run(own);
        assertEquals("kd.fi.arapcommon.ct.api.CtGetAutoSettleRecordApiController", out.getJSONArray("calls").getJSONObject(0).getString("answeredBy"));
        // The whole map is compared as text, so S3 must be its only entry.
        assertEquals("{\"3\":\"" + String.format(MSG, "S3") + "\"}", out.getJSONArray("result").getJSONObject(1).toJSONString());
    }
}
