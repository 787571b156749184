/*
 * Checks account-aging helpers. By default the scenario reads audited adjustment rows with their
 * gain or loss per source bill. call reruns the scenario with another method and arguments, and if
 * given, with a saved user configuration.
 */
package kd.fi.arapcommon.report.acctage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AcctageHelperTest {
    /**
     * When userConfig is given it replaces the whole settings part, leaving only the saved values
     * under key 11. The method returns whatever the runner puts under result.
     */
    private static Object call(String method, String args, String userConfig) {
        JSONObject s = Scenarios.load("acctage-helper.json");
        s.getJSONObject("run").put("method", method);
        s.getJSONObject("run").put("args", JSON.parseArray(args));
        if (userConfig != null) {
            s.put("settings", JSON.parseObject("{'userConfig':{'11':" + userConfig + "}}"));
        }
        return Runner.run(s).get("result");
    }

    @Test
    public void readsAuditedAdjustmentsOnTheQueryDateOrTheLastPeriodEndPerOrg() {
        JSONArray rows = Scenarios.run("acctage-helper.json").getJSONArray("result");
        // Two rows, one per source bill, with gain or loss 12.5 and -4.
        assertEquals("[{\"sourcebillid\":601,\"curgainloss\":12.5},{\"sourcebillid\":602,\"curgainloss\":-4}]", rows.toJSONString());
    }

    @Test
    public void userGroupsFallBackToTheDefaultsAndPreviousPeriodsFollowTheQueryDate() {
        JSONArray defaults = (JSONArray) call("getGroups", "[true,'ar_acctagesetting']", null);
        // With nothing saved, four default bands are returned, the last without endDay.
        assertEquals(4, defaults.size());
        assertEquals(null, defaults.getJSONObject(3).get("endDay"));
        // A saved list, stored as a JSON string under the setting key, replaces the defaults, here
        // one band ending at day 5.
        JSONArray saved = (JSONArray) call("getGroups", "[true,'ar_acctagesetting']", "{'ar_acctagesetting':'[{\"name\":\"x\",\"beginDay\":0,\"endDay\":5}]'}");
        assertEquals(1, saved.size());
        assertEquals(5, saved.getJSONObject(0).getIntValue("endDay"));
        // A query date of 2026-01-15 gives 202512, the period before it, across the year boundary.
        assertEquals("[202512]", JSON.toJSONString(call("getPrevPeriod4Date", "['ar_finarbill',[1],'2026-01-15']", null)));
    }
}
