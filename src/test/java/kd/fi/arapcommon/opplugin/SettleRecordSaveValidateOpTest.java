/*
 * Checks the save check of ar_settlerecord. The sums of local amounts must agree, and each local
 * amount must stay within a tolerance of its amount times the rate. The tolerance is read from
 * ap_stdconfig and cached under settle_local_amt_tolerance. The cache is therefore cleared before
 * each test, and again before the test puts in its own configuration.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class SettleRecordSaveValidateOpTest {
    @Before
    public void forgetTheCachedTolerance() {
        ConfigCache.remove("ap_stdconfig", "settle_local_amt_tolerance");
    }

    @Test
    public void savesARecordWhoseLocalAmountsAddUpOnBothSides() {
        JSONObject out = Scenarios.run("settle-record-save-validate.json");
        assertEquals("[501]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // The one passing record is written as one updated row.
        assertEquals(1, out.getJSONObject("changes").getJSONObject("ar_settlerecord").getJSONArray("updated").size());
    }

    @Test
    public void failsTheSaveOnABrokenSumOrALocalAmountBeyondTheTolerance() {
        // Running 501 together with 502 fails the whole save on 502, and nothing is written, not
        // even 501.
        JSONObject out = Scenarios.runWith("settle-record-save-validate.json", "ids", new JSONArray(Arrays.asList(501, 502)));
        // The sum check fails on 70 + 0 against 70.5, a gap of 0.5.
        assertEquals("结算记录恒等式校验失败：本次结算金额本位币(70) + 汇兑损益(0) ≠ 辅方本次结算本位币合计(70.5)。",
            out.getJSONObject("result").getString("message"));
        assertTrue(out.getJSONObject("changes").isEmpty());

        // sums agree, but 10 at rate 6.8 gives 68 against a stored 70
        JSONObject s = Scenarios.load("settle-record-save-validate.json");
        JSONObject r = s.getJSONObject("data").getJSONArray("ar_settlerecord").getJSONObject(1);
        r.put("exchangerate", 6.8);
        r.getJSONArray("entry").getJSONObject(0).put("localsettleamt", 70);
        s.getJSONObject("run").put("ids", new JSONArray(Arrays.asList(502)));
        out = Runner.run(s);
        // The message names the bill, SR-2, of the failing record.
        assertTrue(out.getJSONObject("result").getString("message").startsWith("主方结算本位币校验失败：主方单据[SR-2]"));

        // a wider tolerance set in the configuration lets it pass
        forgetTheCachedTolerance();
        // With tolerance 2 the gap of exactly 2, 68 against 70, passes, so a gap equal to the
        // tolerance is allowed.
        s.getJSONObject("data").put("ap_stdconfig", JSONArray.parseArray("[{\"id\": 1, \"key\": \"settle_local_amt_tolerance\", \"value\": \"2\"}]"));
        assertEquals("[502]", Runner.run(s).getJSONObject("result").getJSONArray("successPkIds").toJSONString());
    }
}
