/*
 * Checks the controller that finishes or anti-finishes the initialisation of the listed orgs,
 * reporting the affected init ids. Anti-finishing touches only inits that are already finished. An
 * empty org list still succeeds with no ids.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class FinishAndAntFinishApiControllerTest {
    /**
     * isFinish is sent as text, "1" or "0", alongside the init entity and the org numbers.
     */
    private static JSONObject run(String isFinish, String entity, String... orgs) {
        JSONObject p = new JSONObject();
        p.put("isFinish", isFinish);
        p.put("entity", entity);
        p.put("orgs", Arrays.asList(orgs));
        return Scenarios.runWith("finish-and-ant-finish.json", "params", p).getJSONObject("result");
    }

    @Test
    public void finishesTheUnfinishedInitsOfTheListedOrgs() {
        JSONObject result = Scenarios.run("finish-and-ant-finish.json").getJSONObject("result");
        assertEquals(true, result.getBoolean("status"));
        assertEquals("[71,72]", result.getJSONObject("data").getJSONArray("successPkIds").toJSONString());
    }

    @Test
    public void antiFinishesOnlyFinishedInitsAndSkipsAnEmptyOrgList() {
        // Of the inits of ORG01 and ORG02, only 81 is reported, the one already finished.
        assertEquals("[81]", run("0", "ar_init", "ORG01", "ORG02").getJSONObject("data").getJSONArray("successPkIds").toJSONString());
        // With no orgs, the request still reports status true and an empty success list instead of
        // failing.
        JSONObject empty = run("1", "ap_init");
        assertEquals(true, empty.getBoolean("status"));
        assertEquals("[]", empty.getJSONObject("data").getJSONArray("successPkIds").toJSONString());
    }
}
