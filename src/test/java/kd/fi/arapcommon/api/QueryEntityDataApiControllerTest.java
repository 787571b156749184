/*
 * Tests the generic entity query on query-entity-data.json. A default run returns rows that are
 * filtered, ordered and flattened with their nested entries. Other runs change the OQL filter,
 * order, top and full-object options, alter the user's org permissions, or send bad keys and
 * input. query sets one request param and returns only the result section.
 */
package kd.fi.arapcommon.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class QueryEntityDataApiControllerTest {
    private static JSONObject query(String key, Object value) {
        JSONObject s = Scenarios.load("query-entity-data.json");
        s.getJSONObject("run").getJSONObject("params").put(key, value);
        return Runner.run(s).getJSONObject("result");
    }

    @Test
    public void filtersOrdersAndFlattensRowsWithEntries() {
        JSONObject data = Scenarios.run("query-entity-data.json").getJSONObject("result").getJSONObject("data");
        JSONArray rows = data.getJSONArray("rows");
        assertEquals(2, data.getIntValue("totalCount"));
        assertEquals("AP003", rows.getJSONObject(0).getString("billno"));
        // Referenced fields come back flattened under dotted keys such as org.name, and entry rows
        // come back as arrays keyed by the entry name.
        assertEquals("Head office", rows.getJSONObject(0).getString("org.name"));
        assertEquals("Steel", rows.getJSONObject(1).getJSONArray("detailentry").getJSONObject(0).getString("e_material.name"));
    }

    @Test
    public void orAndInFiltersAndTopLimit() {
        JSONObject s = Scenarios.load("query-entity-data.json");
        JSONObject params = s.getJSONObject("run").getJSONObject("params");
        params.put("oqlFilter", "(billno in ('AP001', 'AP002') or amount >= 2500) and org.number = 'ORG01'");
        params.put("orderBy", "billno");
        params.put("top", 2);
        // With loadFullObject false, the rows carry no detailentry array.
        params.put("loadFullObject", false);
        JSONArray rows = Runner.run(s).getJSONObject("result").getJSONObject("data").getJSONArray("rows");
        assertEquals(2, rows.size());
        assertEquals("AP001", rows.getJSONObject(0).getString("billno"));
        assertEquals(null, rows.getJSONObject(0).get("detailentry"));
    }

    @Test
    public void aUserSeesOnlyTheRowsOfOrgsHeMayView() {
        JSONObject s = Scenarios.load("query-entity-data.json");
        // Pointing the only permission at org 200, or removing permissions altogether, leaves zero
        // rows in both cases, so rows of orgs outside the user's permissions are hidden.
        s.getJSONObject("settings").getJSONArray("permissions").getJSONObject(0).put("org", 200);
        assertEquals(0, Runner.run(s).getJSONObject("result").getJSONObject("data").getIntValue("totalCount"));
        s.getJSONObject("settings").remove("permissions");
        assertEquals(0, Runner.run(s).getJSONObject("result").getJSONObject("data").getIntValue("totalCount"));
    }

    @Test
    public void refusesUnknownOrUnlistedEntitiesAndBadInput() {
        assertEquals("ENTITY_NOT_FOUND", query("entityKey", "xx_unknown").getString("errorCode"));
        assertEquals("ENTITY_NOT_ALLOWED", query("entityKey", "pur_order").getString("errorCode"));
        // A semicolon in the filter is refused as BIZ_ERROR, and a non-numeric org id string is
        // refused as PARAM_ERROR.
        assertEquals("BIZ_ERROR", query("oqlFilter", "amount > 1000; drop").getString("errorCode"));
        assertEquals("PARAM_ERROR", query("orgIdStr", "12x").getString("errorCode"));
    }
}
