/*
 * Checks the aging-group helpers through the age-utils scenario, whose run part names the method
 * and its arguments. names keeps only the band names of a returned group list.
 */
package kd.fi.arapcommon.report;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AgeUtilsTest {
    private static JSONArray names(JSONArray groups) {
        JSONArray names = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            names.add(groups.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void buildsTheBandsOfAnAgingGroup() {
        JSONArray groups = Scenarios.run("age-utils.json").getJSONArray("result");
        assertEquals("[\"0-30天\",\"31-90天\",\"91天以上\"]", names(groups).toJSONString());
        // The last band is open-ended, with no endDay.
        assertEquals(null, groups.getJSONObject(2).get("endDay"));
        // Each band carries the id of its group, here 71.
        assertEquals(71, groups.getJSONObject(0).getIntValue("groupId"));
    }

    @Test
    public void aPersonalSchemeIsRebuiltFromItsAgingGroupOnlyWhenItNamesOne() {
        JSONObject s = Scenarios.load("age-utils.json");
        s.getJSONObject("run").put("method", "getPersonalizeAgingGroup");
        s.getJSONObject("run").put("args", JSON.parseArray("[true,'ar_age_key']"));
        // ar_age_key yields three year bands taken from its aging group.
        assertEquals("[\"0-1年\",\"1-2年\",\"2年以上\"]", names(Runner.run(s).getJSONArray("result")).toJSONString());
        s.getJSONObject("run").put("args", JSON.parseArray("[true,'ar_plain_key']"));
        // ar_plain_key keeps its own single band, 0-10.
        assertEquals("[\"0-10\"]", names(Runner.run(s).getJSONArray("result")).toJSONString());
    }
}
