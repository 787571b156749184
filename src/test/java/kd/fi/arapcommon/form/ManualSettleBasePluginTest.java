/*
 * Drives the manual settle form through the scenario runner. A query fills the main and associated
 * grids, the user's amounts are validated and summed, settling creates settle records, and then
 * the grids are queried again. The other tests cover three cases: the licence refusal in another
 * app, the missing-org prompt when no org has finished initialization, and the counterparty lookup
 * after a saved filter scheme is chosen.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ManualSettleBasePluginTest {
    @Test
    public void queriesBothSidesAndSettlesTheSelectedRowsByTheAmountsGiven() {
        JSONObject out = Scenarios.run("manual-settle.json");
        JSONObject view = out.getJSONObject("result");
        JSONObject values = view.getJSONObject("values");
        // the grids refilled after the settle: the org's bills in its currency still open (the USD payment stays out);
        // AP-1 keeps 40 of its 100, AP-2, PAY-1 and PAY-2 are settled in full
        assertEquals("[\"AP-1 40\",\"AP-3 60\"]", JSON.toJSONString(values.getJSONArray("mainbill").stream().map(r -> ((JSONObject) r).get("billno") + " " + ((JSONObject) r).get("enableamt")).toArray()));
        assertEquals("[\"PAY-3\"]", JSON.toJSONString(values.getJSONArray("asstbill").stream().map(r -> ((JSONObject) r).get("asst_billno")).toArray()));
        JSONArray messages = view.getJSONArray("messages");
        // 120 is more than AP-1 leaves open; 60 is taken: 60 + 50 against 70 + 40
        assertEquals("输入的本次结算金额不能大于未结算金额。", messages.getJSONObject(0).getString("text"));
        // The main summary is 60 + 50 = 110, shown with the currency sign and two decimals.
        assertEquals("本次结算金额合计：¥110.00。", view.getJSONObject("controls").getJSONObject("summary_main").getString("text"));
        // Two records are created, one per main bill settled.
        assertEquals("本次结算完成，共生成2条结算记录。", messages.getJSONObject(1).getString("text"));
        // Created settle records are read from the run's changes, not from the view.
        JSONArray records = out.getJSONObject("changes").getJSONObject("ap_settlerecord").getJSONArray("created");
        // Each record becomes "billno total/localtotal", then one " billnum=settleamt" per entry,
        // ending with a semicolon.
        StringBuilder settled = new StringBuilder();
        for (Object o : records) {
            JSONObject record = (JSONObject) o;
            settled.append(record.getString("billno")).append(' ').append(record.getString("totalsettleamt"))
                .append('/').append(record.getString("localtotalsettleamt"));
            for (Object e : record.getJSONArray("entry")) {
                settled.append(' ').append(((JSONObject) e).getString("billnum")).append('=').append(((JSONObject) e).getString("settleamt"));
            }
            settled.append(';');
        }
        // in local currency at the bills' rate of 1
        assertEquals("AP-1 60/60 PAY-1=60;AP-2 50/50 PAY-1=10 PAY-2=40;", settled.toString());
        // dated as the user chose
        assertEquals("2026-03-10 00:00:00", records.getJSONObject(1).getString("settledate"));
    }

    @Test
    public void isRefusedInTheSuiteAppWithoutLicenceAndAsksForAnOrgWhenNoneIsOpen() {
        JSONObject scenario = Scenarios.load("manual-settle.json");
        // Opening the form in app dhc cancels it before it runs.
        scenario.getJSONObject("run").put("app", "dhc");
        JSONObject refused = Runner.run(scenario).getJSONObject("result");
        // The cancellation text carries the licence code and the form id.
        assertEquals("no licence in the stand-in: +HKZHSKFXOX ap_manualsettle", refused.getString("cancelled"));

        scenario = Scenarios.load("manual-settle.json");
        // Marking every ap_init unfinished leaves no org to fill in by default.
        for (Object init : scenario.getJSONObject("data").getJSONArray("ap_init")) {
            ((JSONObject) init).put("isfinishinit", false);
        }
        // Only a query click is sent, so the empty org reaches the query's own check.
        scenario.getJSONObject("run").put("events", JSON.parseArray("[{\"event\": \"click\", \"key\": \"btnquery\"}]"));
        JSONObject view = Runner.run(scenario).getJSONObject("result");
        // The org stays empty and the query is refused with a message.
        assertEquals(null, view.getJSONObject("values").get("org"));
        assertEquals("结算组织条件不能为空。", view.getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    @Test
    public void theMainFilterGridsCounterpartyLookupListsOnlyTheSuppliersTheOrgSees() {
        JSONObject scenario = Scenarios.load("manual-settle.json");
        // the user picks a saved scheme: org 100, and on the main filter grid counterparties of the supplier type
        scenario.getJSONObject("settings").put("userConfig", JSON.parseObject("{'7': {'filterscheme.ap_manualsettle': [{'name': 'S1', 'value': "
            + "{'org': 100, 'settlerelation': 'appaysettle', 'mainfilter': {'filterRow': [{'fieldName': 'asstacttype', 'compareType': '=', "
            + "'logic': '0', 'value': [{'value': 'bd_supplier'}]}]}}}]}}"));
        // schemes is redefined as a text field, so the event can set it to the scheme name S1.
        scenario.getJSONObject("meta").getJSONObject("ap_manualsettle").put("schemes", "text");
        // Two suppliers: 501 created by org 100 and 502 by org 200.
        scenario.getJSONObject("data").put("bd_supplier", JSON.parseArray("[{'id': 501, 'createorg': 100}, {'id': 502, 'createorg': 200}]"));
        scenario.getJSONObject("run").put("events", JSON.parseArray("[{'event': 'setValue', 'key': 'schemes', 'value': 'S1'}, "
            + "{'event': 'f7', 'key': 'mainfiltergrid', 'field': 'asstact.name'}]"));
        // The f7 event opens the lookup on the grid's counterparty name field. Its result records
        // the entity and ids offered.
        JSONObject f7 = Runner.run(scenario).getJSONObject("result").getJSONObject("controls").getJSONObject("mainfiltergrid").getJSONObject("f7");
        // Only 501, created by the scheme's org 100, is offered.
        assertEquals("bd_supplier [501]", f7.getString("entity") + " " + f7.getJSONArray("ids"));
    }
}
