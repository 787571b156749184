/*
 * Drives the form that edits a settle scheme rule and checks what it hands back on confirm: the
 * match rows, the bill types, the date sources and each side's default filter. The tests cover
 * refusing to delete preset match rows, refusing changed default filter rows, filling the
 * associated default filter from the other ledger's settle model, and the split sign of a match
 * row. Each test edits a fresh copy of one scenario. A returned rule is fed back as the params of
 * a second run to reopen it for editing.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class RPASettleSchemeRulePluginTest {
    @Test
    public void keepsThePresetRowsAndReturnsTheRuleOnceEveryRowIsComplete() {
        JSONObject view = Scenarios.run("rpa-settle-scheme-rule.json").getJSONObject("result");
        JSONArray messages = view.getJSONArray("messages");
        // Deleting a preset row is answered with this message. The second message is an error
        // whose text is not pinned here.
        assertEquals("请不要删除预置数据。", messages.getJSONObject(0).getString("text"));
        assertEquals("error", messages.getJSONObject(1).getString("type"));
        assertEquals(2, messages.size());
        // the preset core bill and contract rows stay; the user's row is gone
        JSONArray rows = JSON.parseArray(view.getJSONObject("returnData").getString("matchfieldinfo"));
        assertEquals("detailentry.corebillno=entry.e_corebillno, detailentry.e_conbillnumber=entry.conbillnumber",
            rows.getJSONObject(0).getString("mainfield") + "=" + rows.getJSONObject(0).getString("asstfield") + ", "
                + rows.getJSONObject(1).getString("mainfield") + "=" + rows.getJSONObject(1).getString("asstfield"));
        assertEquals(2, rows.size());
        JSONObject ret = view.getJSONObject("returnData");
        // The rule names payables as the main bill, payments as the associated bill and the
        // business date as the main date source.
        assertEquals("ap_finapbill cas_paybill bizdate", ret.getString("mainbill") + " " + ret.getString("asstbill") + " " + ret.getString("maindatesrc"));
        JSONArray mainFilter = JSON.parseObject(ret.getString("mainfilter_tag")).getJSONObject("filterCondition").getJSONArray("filterRow");
        // Row 1 of the main default filter reads unlockamt. Compare the cross-ledger test, where
        // the associated side gets unplanlockamt.
        assertEquals("unlockamt", mainFilter.getJSONObject(1).getString("fieldName"));
        assertEquals(true, view.getBooleanValue("closed"));
    }

    @Test
    public void aChangedDefaultFilterRowIsRefused() {
        JSONObject s = Scenarios.load("rpa-settle-scheme-rule.json");
        JSONArray events = s.getJSONObject("run").getJSONArray("events");
        // Clears the scenario's events so only the steps added below run.
        events.clear();
        // the user switches the main date source: only the date row follows; then drops a default row of the filter
        events.add(JSONObject.parseObject("{\"event\": \"setValue\", \"key\": \"maindatesrc\", \"value\": \"duedate\"}"));
        events.add(JSONObject.parseObject("{\"event\": \"click\", \"key\": \"btnok\"}"));
        JSONObject view = Runner.run(s).getJSONObject("result");
        // Row 3 of the main filter now reads duedate: the date row followed the date source while
        // the other default rows stayed.
        assertEquals("duedate", JSON.parseObject(view.getJSONObject("returnData").getString("mainfilter_tag"))
            .getJSONObject("filterCondition").getJSONArray("filterRow").getJSONObject(3).getString("fieldName"));

        // a saved rule whose main filter lost its default rows is not taken back
        events.clear();
        events.add(JSONObject.parseObject("{\"event\": \"click\", \"key\": \"btnok\"}"));
        // Reopens a saved rule whose main filter keeps only a billstatus row, then confirms it
        // unchanged.
        s.getJSONObject("run").put("params", JSONObject.parseObject("{\"oper\": \"modify\", \"settleModel\": 1, \"settlerelation\": \"appaysettle\", "
            + "\"mainbill\": \"ap_finapbill\", \"asstbill\": \"cas_paybill\", \"maindatesrc\": \"bizdate\", \"asstdatesrc\": \"bizdate\", "
            + "\"mainfilter_tag\": \"{\\\"filterCondition\\\": {\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"billstatus\\\", \\\"compareType\\\": \\\"=\\\", \\\"logic\\\": \\\"0\\\"}]}}\"}"));
        view = Runner.run(s).getJSONObject("result");
        // No data is returned, so the caller keeps its rule, and the form stays open with its
        // values.
        assertNull(view.get("returnData"));
        assertEquals("主辅方单据配置的基本条件中，只有单据的日期范围可修改，其他默认条件均不允许修改或删除。", view.getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals("ap_finapbill", view.getJSONObject("values").getString("mainbill"));
    }

    @Test
    public void aNewCrossLedgerRuleTakesTheOtherLedgersSettleModelForTheAssociatedDefaultFilter() {
        // payables settle by quantity (1), the org's receivables by plan (ar_003 = 2): the untouched defaults are taken back
        JSONObject s = Scenarios.load("rpa-settle-scheme-rule.json");
        // The entry for org 100 under the app parameter key supplies ar_003 = 2.
        s.getJSONObject("settings").put("appParams", JSONObject.parseObject("{\"/BBRH+122=39\": {\"100\": {\"ar_003\": \"2\"}}}"));
        // Redefining the associated bill as a receivable combo lets the rule pair payables with
        // receivables.
        s.getJSONObject("meta").getJSONObject("ap_rpa_settleschemerule").put("asstbill", "combo:ar_finarbill");
        s.getJSONObject("run").getJSONObject("params").put("settlerelation", "aparsettle");
        s.getJSONObject("run").put("events", JSON.parseArray("[{'event': 'click', 'key': 'btnok'}]"));
        JSONObject view = Runner.run(s).getJSONObject("result");
        // No messages: the untouched defaults pass the default-row check.
        assertEquals("[]", view.getJSONArray("messages").toJSONString());
        // Row 1 of the associated filter is unplanlockamt, taken from the receivables plan model,
        // not the unlockamt seen on the main side.
        assertEquals("unplanlockamt", JSON.parseObject(view.getJSONObject("returnData").getString("asstfilter_tag"))
            .getJSONObject("filterCondition").getJSONArray("filterRow").getJSONObject(1).getString("fieldName"));
    }

    @Test
    public void relationTwoUnlocksTheAddedRowsSplitSignAndTheSavedRuleReopenedUntouchedIsTakenBack() {
        JSONObject s = Scenarios.load("rpa-settle-scheme-rule.json");
        // Adds a match row at index 2, sets its relation to 2 and its split sign to a comma, then
        // confirms.
        s.getJSONObject("run").put("events", JSON.parseArray("[{'event': 'addRow', 'key': 'entryentity', 'values': {'mainfield': 'detailentry.material', "
            + "'asstfield': 'entry.e_material'}}, {'event': 'setValue', 'key': 'matchrelation', 'row': 2, 'value': '2'}, "
            + "{'event': 'setValue', 'key': 'splitsign', 'row': 2, 'value': ','}, {'event': 'click', 'key': 'btnok'}]"));
        JSONObject view = Runner.run(s).getJSONObject("result");
        // Relation 2 enables the split sign on that row.
        assertEquals(true, view.getJSONObject("controls").getJSONObject("splitsign").getBooleanValue("enable[2]"));
        // the rule as saved comes back for editing and is confirmed as it is
        JSONObject params = view.getJSONObject("returnData");
        // Marks the returned rule as a modify with settle model 1, the same values the earlier
        // modify params use.
        params.put("oper", "modify");
        params.put("settleModel", 1);
        s.getJSONObject("run").put("params", params);
        s.getJSONObject("run").put("events", JSON.parseArray("[{'event': 'click', 'key': 'btnok'}]"));
        view = Runner.run(s).getJSONObject("result");
        // No messages, and the form closes: a rule saved by this form passes the default-row check
        // when reopened.
        assertEquals("[]", view.getJSONArray("messages").toJSONString());
        assertEquals(true, view.getBooleanValue("closed"));
    }
}
