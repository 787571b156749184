/*
 * Opens a bill's relation view through the scenario runner. It checks that upstream and downstream
 * bills are listed and that clicking one opens it. Without a pk the relation tab is hidden and the
 * list stays empty.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class RelationInfoPluginTest {
    @Test
    public void listsUpstreamAndDownstreamBillsAndOpensTheClickedOne() {
        JSONObject view = Scenarios.run("relation-info.json").getJSONObject("result");
        JSONArray rows = view.getJSONObject("values").getJSONArray("relationentry");
        // Three relation rows: the first is upstream bill BUS-200 and the last is downstream.
        assertEquals(3, rows.size());
        assertEquals("BUS-200", rows.getJSONObject(0).getString("relationbillno"));
        assertEquals("上游单据", rows.getJSONObject(0).getString("relationname"));
        assertEquals("下游单据", rows.getJSONObject(2).getString("relationname"));
        // The fold control is hidden once the view has loaded.
        assertEquals(false, view.getJSONObject("controls").getJSONObject("flod").getBooleanValue("visible"));
        // The clicked row opens payment bill 400 as the only shown form.
        JSONArray shown = view.getJSONArray("shownForms");
        assertEquals(1, shown.size());
        assertEquals("cas_paybill", shown.getJSONObject(0).getString("formId"));
        assertEquals("400", shown.getJSONObject(0).getString("pkId"));
    }

    @Test
    public void aNewBillHidesTheRelationTab() {
        JSONObject s = Scenarios.load("relation-info.json");
        // Removing the pk and the events opens the form as a new bill with no relations to load.
        s.getJSONObject("run").remove("pk");
        s.getJSONObject("run").put("events", new JSONArray());
        JSONObject view = Runner.run(s).getJSONObject("result");
        assertEquals(false, view.getJSONObject("controls").getJSONObject("relationtab").getBooleanValue("visible"));
        assertEquals(0, view.getJSONObject("values").getJSONArray("relationentry").size());
    }
}
