/*
 * Drives the system-parameter form through recorded scenarios and checks the field values it ends
 * with. The first test runs the scenario as loaded. The second uses Scenarios.load to edit the
 * scenario JSON and then calls Runner.run. The ap_stdconfig keys the scenarios touch are evicted
 * before and after each test, and again inside run, so each run reads the config records rather
 * than a value cached by an earlier run.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class SysParamPluginTest {
    /** The system config is cached across runs; these tests set these keys. */
    @Before
    @After
    public void forgetConfig() {
        forget();
    }

    private static void forget() {
        // Only these two ap_stdconfig keys are evicted, so any other key the form reads stays
        // cached between runs.
        for (String key : new String[] {"ar0042_conditionvalue", "isNewCustomerUseNewSettle"}) {
            ConfigCache.remove("ap_stdconfig", key);
        }
    }

    @Test
    public void editsConditionsInTheConditionEditorAndStartsFromTheConfiguredDefault() {
        // The result holds the forms the run opened (shownForms) and the final field values
        // (values).
        JSONObject result = Scenarios.run("sys-param.json").getJSONObject("result");
        JSONObject editor = result.getJSONArray("shownForms").getJSONObject(0);
        // Form id and the entitynumber custom param are joined with a space, so one assert checks
        // both: the condition editor is botp_condition, opened for entity ar_finarbill.
        assertEquals("botp_condition ar_finarbill", editor.getString("formId") + " " + editor.getJSONObject("customParams").getString("entitynumber"));
        JSONObject values = result.getJSONObject("values");
        // The display field holds the condition text, while ar002_conditionvalue holds the
        // condition as a JSON string, which is parsed to reach the first filter row's field name.
        assertEquals("amount > 100", values.getString("ar002_condition"));
        assertEquals("amount", JSON.parseObject(values.getString("ar002_conditionvalue")).getJSONObject("filterCondition")
            .getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
        // ar0042_condition shows the configured default condition even though the run never edits
        // it.
        assertEquals("单据状态 = 已审核", values.getString("ar0042_condition"));
    }

    @Test
    public void refusesUnknownFieldsAndKeepsPairsAndSettleVersionConsistent() {
        JSONObject s = Scenarios.load("sys-param.json");
        // Event 1 carries the editor's returnData, so renaming amount there makes the returned
        // condition name a field that ar_finarbill lacks.
        JSONObject closed = s.getJSONObject("run").getJSONArray("events").getJSONObject(1);
        closed.put("returnData", closed.getString("returnData").replace("amount", "nosuchfield"));
        JSONObject result = Runner.run(s).getJSONObject("result");
        assertEquals("[field nosuchfield is not a field of ar_finarbill]", result.getJSONArray("messages").getJSONObject(0).getString("text"));
        // A refused condition leaves the value field as an empty string, not null.
        assertEquals("", result.getJSONObject("values").getString("ar002_conditionvalue"));

        // Clearing ar0042_condition must also clear its paired value field. ar_003 is set to 1 and
        // then to null to show that it cannot be emptied. A null config adds no record.
        result = run("[{\"event\": \"setValue\", \"key\": \"ar0042_condition\", \"value\": \"\"}, {\"event\": \"setValue\", \"key\": \"ar_003\", \"value\": \"1\"},"
            + " {\"event\": \"setValue\", \"key\": \"ar_003\", \"value\": null}]", null);
        // The paired field ends as null here, unlike the empty string left by a refused condition.
        assertEquals(null, result.getJSONObject("values").getString("ar0042_conditionvalue"));
        // the settle version cannot be emptied
        assertEquals("1", result.getJSONObject("values").getString("ar_003"));

        // With an extra config record isNewCustomerUseNewSettle=true, setting ar_003 to 1 ends
        // with the value 2.
        result = run("[{\"event\": \"setValue\", \"key\": \"ar_003\", \"value\": \"1\"}]", "{\"id\": 2, \"key\": \"isNewCustomerUseNewSettle\", \"value\": \"true\"}");
        assertEquals("2", result.getJSONObject("values").getString("ar_003"));
    }

    /**
     * Swaps the scenario's events for the given JSON array and, when config is not null, appends
     * one ap_stdconfig record. forget() runs after these edits and just before the run, so the
     * form reads the appended record and not a cached value.
     */
    private static JSONObject run(String events, String config) {
        JSONObject s = Scenarios.load("sys-param.json");
        s.getJSONObject("run").put("events", JSON.parseArray(events));
        if (config != null) {
            s.getJSONObject("data").getJSONArray("ap_stdconfig").add(JSON.parseObject(config));
        }
        forget();
        return Runner.run(s).getJSONObject("result");
    }
}
