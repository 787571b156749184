/*
 * Checks the capacity board skill on capacity-board-skill.json. The skill counts runs for the
 * skill number given in the first run arg and returns a total, a failure count and numbered
 * values. pull swaps that skill number, and values flattens the data items into number=value pairs
 * in the order they are returned.
 */
package kd.fi.arapcommon.api.board;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CapacityBoardSkillRunnableTest {
    private static JSONObject pull(String skill) {
        JSONObject s = Scenarios.load("capacity-board-skill.json");
        s.getJSONObject("run").getJSONArray("args").getJSONObject(0).put("skillNum", skill);
        return Runner.run(s).getJSONObject("result");
    }

    private static String values(JSONObject result) {
        JSONArray items = result.getJSONArray("data");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            out.append(items.getJSONObject(i).getString("number")).append('=').append(items.getJSONObject(i).getString("value")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void countsSettlementRunsOfTheWindowAndTheLastThirtyDays() {
        JSONObject result = Scenarios.run("capacity-board-skill.json").getJSONObject("result");
        assertEquals(50, result.getIntValue("totalCount"));
        assertEquals(5, result.getIntValue("failCount"));
        // The three values come back in the skill's own order, each as number=value.
        assertEquals("zxcs=4 jscgbs=53 wjsbs=6", values(result));
    }

    @Test
    public void countsInvoiceRepairsAndCollectionAndNothingForAnUnknownSkill() {
        JSONObject repair = pull("zdfpwctz");
        assertEquals(2, repair.getIntValue("totalCount"));
        assertEquals(1, repair.getIntValue("failCount"));
        assertEquals("zdtcbs=2 wcgtcbs=1", values(repair));
        JSONObject collect = pull("fpcj");
        assertEquals(1, collect.getIntValue("totalCount"));
        assertEquals("fpcjcgbs=2", values(collect));
        // An unknown skill number gives no items and a zero total rather than an error.
        JSONObject unknown = pull("xxx");
        assertEquals(0, unknown.getJSONArray("data").size());
        assertEquals(0, unknown.getIntValue("totalCount"));
    }
}
