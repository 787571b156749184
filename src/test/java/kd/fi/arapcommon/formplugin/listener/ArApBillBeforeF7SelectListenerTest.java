/*
 * Checks the ids that the F7 lookups for profit center and department offer on a bill, read from
 * the controls in the run's result. The first test runs the scenario as recorded. The second test
 * reloads the scenario twice, once with the params removed from event 1 and once with the org
 * relation pointed at another view type, and runs it again.
 */
package kd.fi.arapcommon.formplugin.listener;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ArApBillBeforeF7SelectListenerTest {
    /**
     * Returns the id array as compact JSON text, so order matters: "[801,802]" passes but
     * "[802,801]" would not.
     */
    private static String ids(JSONObject view, String key) {
        return view.getJSONObject("controls").getJSONObject(key).getJSONObject("f7").getJSONArray("ids").toJSONString();
    }

    @Test
    public void listsTheOrgsProfitCentersAndRelatedDepartments() {
        JSONObject view = Scenarios.run("bill-f7-filter.json").getJSONObject("result");
        assertEquals("[801,802]", ids(view, "profitcenter"));
        assertEquals("[1,21,22,23]", ids(view, "department"));
        // When the related orgs filter the department list, no custom params are passed to its
        // lookup.
        assertEquals(0, view.getJSONObject("controls").getJSONObject("department").getJSONObject("f7").getJSONObject("customParams").size());
    }

    @Test
    public void leavesTheDepartmentListOpenWithoutARelationOrRelatedOrgs() {
        JSONObject s = Scenarios.load("bill-f7-filter.json");
        // Without params on event 1, all five departments are listed, including 24.
        s.getJSONObject("run").getJSONArray("events").getJSONObject(1).remove("params");
        assertEquals("[1,21,22,23,24]", ids(Runner.run(s).getJSONObject("result"), "department"));
        s = Scenarios.load("bill-f7-filter.json");
        s.getJSONObject("settings").getJSONArray("orgRelations").getJSONObject(0).put("to", "02"); // no relation to view type 01
        JSONObject dept = Runner.run(s).getJSONObject("result").getJSONObject("controls").getJSONObject("department").getJSONObject("f7");
        // The list stays open with all five ids, and the lookup still receives the orgRelation
        // custom param.
        assertEquals(5, dept.getJSONArray("ids").size());
        assertEquals(true, dept.getJSONObject("customParams").containsKey("orgRelation"));
    }
}
