/*
 * Drives a bill list page through scripted events and checks the outcome from the runner's output.
 * The page cases are freezing, refusing bad selections, asking for a freeze reason, confirming an
 * unaudit and opening the freeze log. Every test builds its input with scenario(), which loads
 * bill-freeze-list.json afresh and overwrites the run's selected ids and event list, then hands it
 * to Runner through run(). The output carries "changes", per entity with created and updated rows,
 * and "result", with messages, errors and shown forms. states() reduces the changes to each
 * updated bill's new freeze state.
 */
package kd.fi.arapcommon.service.freeze.template;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AbstractBillFreezeListTest {
    @Test
    public void freezesTheSelectedBillsAndLogsEach() {
        JSONObject out = Scenarios.run("bill-freeze-list.json");
        // The unchanged scenario freezes both selected bills, writes one freeze log row per bill
        // (hence 2 created) and reports a single success message.
        assertEquals("11: allfreeze, 12: allfreeze", states(out));
        assertEquals(2, out.getJSONObject("changes").getJSONObject("ap_freezelog").getJSONArray("created").size());
        assertEquals("[{\"type\":\"success\",\"text\":\"冻结成功。\"}]", out.getJSONObject("result").getString("messages"));
    }

    @Test
    public void refusesMixedOrgsAndFrozenBillsAndAsksForAReasonWhenTheOrgWantsOne() {
        // With bills 11 and 13 together the run must stop at a message, so states() finds no
        // updated bill and returns "".
        JSONObject out = run("[11, 13]", "[{\"event\": \"operation\", \"key\": \"freeze\"}]");
        assertEquals("请选择相同组织的单据。", out.getJSONObject("result").getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals("", states(out));

        out = run("[13]", "[{\"event\": \"operation\", \"key\": \"freeze\"}]");
        // An exception thrown while handling an event is reported as the error text, prefixed with
        // that event's index ("event 0:"), and nothing is written, so changes stays "{}".
        assertEquals("event 0: kd.bos.exception.KDBizException: 单据“AP-3”：未冻结的数据才可以冻结。", out.getJSONObject("result").getString("error"));
        assertEquals("{}", out.getJSONObject("changes").toString());

        JSONObject s = scenario("[11, 12]", "[{\"event\": \"operation\", \"key\": \"freeze\"}]");
        // Replacing the settings switches on ap_freezereason under key "100", so the freeze opens
        // the ap_billfreeze form to collect a reason instead of updating any bill.
        s.put("settings", JSON.parseObject("{\"appParams\": {\"+HKZHSKFXOX\": {\"100\": {\"ap_freezereason\": true}}}}"));
        out = Runner.run(s);
        assertEquals("ap_billfreeze", out.getJSONObject("result").getJSONArray("shownForms").getJSONObject(0).getString("formId"));
        assertEquals("", states(out));
    }

    @Test
    public void unauditOfAFrozenBillWaitsForTheUsersConfirmation() {
        JSONObject out = run("[13]", "[{\"event\": \"operation\", \"key\": \"unaudit\"}]");
        assertEquals("ap_operationconfirm", out.getJSONObject("result").getJSONArray("shownForms").getJSONObject(0).getString("formId"));
        assertEquals("{}", out.getJSONObject("changes").toString());

        // The second event answers the confirmation form with actionId operationConfirm and
        // returnData "ok"; only then is bill 13 updated, its billstatus pair going from "C" to
        // "A".
        out = run("[13]", "[{\"event\": \"operation\", \"key\": \"unaudit\"}, {\"event\": \"closed\", \"actionId\": \"operationConfirm\", \"returnData\": \"ok\"}]");
        assertEquals("[\"C\",\"A\"]", out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated").getJSONObject(0).getString("billstatus"));
    }

    @Test
    public void theFreezeLogOpensForOneSelectedBillOnly() {
        // Two selected rows give a message and no form; the run with only bill 12 opens a form
        // whose customParams pass billid as a list holding "12".
        JSONObject out = run("[11, 12]", "[{\"event\": \"itemClick\", \"key\": \"bar_freezelog\", \"item\": \"bar_freezelog\"}]");
        assertEquals("请选择单条数据联查。", out.getJSONObject("result").getJSONArray("messages").getJSONObject(0).getString("text"));
        out = run("[12]", "[{\"event\": \"itemClick\", \"key\": \"bar_freezelog\", \"item\": \"bar_freezelog\"}]");
        assertEquals("[\"12\"]", out.getJSONObject("result").getJSONArray("shownForms").getJSONObject(0).getJSONObject("customParams").getString("billid"));
    }

    /**
     * Loads a fresh copy each time, so a test's edits to one scenario never reach the next run.
     */
    private static JSONObject scenario(String selected, String events) {
        JSONObject s = Scenarios.load("bill-freeze-list.json");
        s.getJSONObject("run").put("selected", JSON.parseArray(selected));
        s.getJSONObject("run").put("events", JSON.parseArray(events));
        return s;
    }

    private static JSONObject run(String selected, String events) {
        return Runner.run(scenario(selected, events));
    }

    /**
     * Each updated field is a [before, after] pair, so index 1 is the new freeze state; when no
     * bill changed, ap_finapbill is absent and the result is "".
     */
    private static String states(JSONObject out) {
        List<String> states = new ArrayList<>();
        JSONObject bills = out.getJSONObject("changes").getJSONObject("ap_finapbill");
        for (Object u : bills == null ? new ArrayList<>() : bills.getJSONArray("updated")) {
            states.add(((JSONObject) u).getString("id") + ": " + ((JSONObject) u).getJSONArray("freezestate").getString(1));
        }
        return String.join(", ", states);
    }
}
