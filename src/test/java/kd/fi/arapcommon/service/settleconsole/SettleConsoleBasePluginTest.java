/*
 * Drives the settle console page through scripted events from settle-console.json and checks the
 * tree, the bill grids, counts, messages and the records written. The tree lists counterparties as
 * "name (open payables / open payments)". A node click fills the mainbill and asstbill grids and
 * the count fields. Settling needs a confirmation before any ap_settlerecord is created. The full
 * scenario continues onto the clearing tab, where a selected payment becomes an audited
 * ap_liquidation bill. Other tests trim or replace the event list to stop earlier or to take the
 * full-settle path. forgetConfig() runs around each test because the cached
 * manualSettleService.appaysettle key would otherwise carry over.
 */
package kd.fi.arapcommon.service.settleconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class SettleConsoleBasePluginTest {
    /** The system config is cached across runs; the scenario sets this key. */
    @Before
    @After
    public void forgetConfig() {
        // The scenario sets this key, and the cache would keep it for later runs.
        ConfigCache.remove("ap_stdconfig", "manualSettleService.appaysettle");
    }

    @Test
    public void settlesTheCounterpartysSelectedBillsAfterTheConfirmationThenClearsAPayment() {
        JSONObject out = Scenarios.run("settle-console.json");
        JSONObject view = out.getJSONObject("result");
        // The first form shown is the operation confirmation; the settle record exists only
        // because a later event confirms it.
        assertEquals("ap_operationconfirm", view.getJSONArray("shownForms").getJSONObject(0).getString("formId"));
        // AP-1 (100) of supplier 501 against both of its settleable payments (paid PAY-1 70 in D, PAY-3 50 in F; PAY-2 in C
        // is audited but unpaid): 70 + 30
        JSONObject record = out.getJSONObject("changes").getJSONObject("ap_settlerecord").getJSONArray("created").getJSONObject(0);
        JSONArray entries = record.getJSONArray("entry");
        assertEquals("AP-1 100: PAY-1 70, PAY-3 30", record.getString("billno") + " " + record.getString("totalsettleamt") + ": "
            + entries.getJSONObject(0).getString("billnum") + " " + entries.getJSONObject(0).getString("settleamt") + ", "
            + entries.getJSONObject(1).getString("billnum") + " " + entries.getJSONObject(1).getString("settleamt"));
        // The page cache records the settle sequence of the settlement just done.
        assertEquals("[1]", view.getJSONObject("pageCache").getString("settleseq"));
        // on the clearing tab the selected payment became an audited liquidation bill: PAY-1 is settled in full, so the
        // row selected is what PAY-3 (23) leaves open
        JSONObject liquidation = out.getJSONObject("changes").getJSONObject("ap_liquidation").getJSONArray("created").getJSONObject(0);
        // The fields are the liquidation's status, its open amount and the linked source bill id:
        // PAY-3's 50 less the 30 used for AP-1 leaves 20.
        assertEquals("C 20 23", liquidation.getString("billstatus") + " " + liquidation.getJSONArray("entry").getJSONObject(0).getString("e_unsettledamt")
            + " " + liquidation.getJSONArray("entry").getJSONObject(0).getJSONArray("entry_lk").getJSONObject(0).getString("entry_lk_sbillid"));
        JSONArray messages = view.getJSONArray("messages");
        // Both the settle and the clearing report success.
        assertEquals("[success, success]", messages.stream().map(m -> ((JSONObject) m).getString("type")).collect(java.util.stream.Collectors.toList()).toString());
        // After the clearing, the payment grid is hidden.
        assertEquals(false, view.getJSONObject("controls").getJSONObject("adv_asstbill").getBooleanValue("visible"));

        // up to the confirmed settle: the bill check passes the paid payments and the tree shows the amounts left
        JSONObject s = Scenarios.load("settle-console.json");
        JSONArray events = s.getJSONObject("run").getJSONArray("events");
        // Keeps only the first six events, which end with the confirmed settle. The check click is
        // inserted at index 2, after the first two events.
        events.subList(6, events.size()).clear();
        events.add(2, JSONObject.parseObject("{\"event\": \"click\", \"key\": \"checkverifybill\"}"));
        view = Runner.run(s).getJSONObject("result");
        assertEquals("单据检查通过。", view.getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONArray nodes = view.getJSONObject("controls").getJSONObject("treeview").getJSONArray("nodes").getJSONObject(0).getJSONArray("children");
        // After settling, Acme's open payables fall from 100 to 0 and its payments from 120 (70 +
        // 50) to 20.
        assertEquals("Acme (0 / 20)", nodes.getJSONObject(0).getString("text"));
    }

    @Test
    public void theTreeListsCounterpartiesWithTheirOpenAmountsAndANodeFillsTheGridsAndCounts() {
        JSONObject s = Scenarios.load("settle-console.json");
        JSONArray events = s.getJSONObject("run").getJSONArray("events");
        // With no events only the page load runs, so the tree shows each counterparty's open
        // totals; Zenith has 60 payable and no payment.
        events.clear();
        JSONObject view = Runner.run(s).getJSONObject("result");
        JSONArray nodes = view.getJSONObject("controls").getJSONObject("treeview").getJSONArray("nodes").getJSONObject(0).getJSONArray("children");
        assertEquals("Acme (100 / 120), Zenith (60 / 0)", nodes.getJSONObject(0).getString("text") + ", " + nodes.getJSONObject(1).getString("text"));

        // The search "zen" leaves one tree node; clicking node 502 fills the grids with AP-2 alone
        // and sets the counts to 1 bill of 60 and no payments.
        events.add(JSONObject.parseObject("{\"event\": \"search\", \"key\": \"search\", \"text\": \"zen\"}"));
        events.add(JSONObject.parseObject("{\"event\": \"nodeClick\", \"key\": \"treeview\", \"node\": \"502\"}"));
        view = Runner.run(s).getJSONObject("result");
        nodes = view.getJSONObject("controls").getJSONObject("treeview").getJSONArray("nodes").getJSONObject(0).getJSONArray("children");
        assertEquals(1, nodes.size());
        JSONObject values = view.getJSONObject("values");
        assertEquals("AP-2 60", values.getJSONArray("mainbill").getJSONObject(0).getString("billno") + " " + values.getJSONArray("mainbill").getJSONObject(0).getString("unsettleamt"));
        assertEquals(1, values.getJSONArray("mainbill").size());
        assertEquals(0, values.getJSONArray("asstbill").size());
        assertEquals("1 60 0 0", values.getString("maincount") + " " + values.getString("mainamount") + " " + values.getString("asstcount") + " " + values.getString("asstamount"));

        // the settle button with no payment chosen stops before settling
        events.add(JSONObject.parseObject("{\"event\": \"select\", \"key\": \"mainbill\", \"rows\": [0]}"));
        // Selecting the payable row and pressing settle with no payment row chosen yields a
        // message and no settle record.
        events.add(JSONObject.parseObject("{\"event\": \"click\", \"key\": \"settle\"}"));
        JSONObject out = Runner.run(s);
        assertEquals("请选择辅方单据。", out.getJSONObject("result").getJSONArray("messages").getJSONObject(0).getString("text"));
        assertNull(out.getJSONObject("changes").get("ap_settlerecord"));
    }

    @Test
    public void fullSettleHandsTheWholeGridsToTheBackgroundSettleTask() {
        JSONObject s = Scenarios.load("settle-console.json");
        JSONArray events = s.getJSONObject("run").getJSONArray("events");
        events.clear();
        // Opens supplier 501, presses full settle and answers the confirmation with "Yes".
        events.add(JSONObject.parseObject("{\"event\": \"nodeClick\", \"key\": \"treeview\", \"node\": \"501\"}"));
        events.add(JSONObject.parseObject("{\"event\": \"click\", \"key\": \"fullsettle\"}"));
        events.add(JSONObject.parseObject("{\"event\": \"confirm\", \"callbackId\": \"fullsettle\", \"result\": \"Yes\"}"));
        JSONObject out = Runner.run(s);
        // The runner records the dispatched background job; it is the SettleTask class.
        JSONObject call = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("jobDispatch kd.fi.arapcommon.task.SettleTask", call.getString("call") + " " + call.getString("task"));
        assertEquals("100", out.getJSONObject("changes").getJSONObject("ap_settlerecord").getJSONArray("created").getJSONObject(0).getString("totalsettleamt"));
        // the page waited for the job, so the job's settle sequence is the page's current one
        assertEquals("[1]", out.getJSONObject("result").getJSONObject("pageCache").getString("settleseq"));
        // Both payment rows end up selected; replace() only spaces out the JSON list for
        // comparison.
        assertEquals("[0, 1]", out.getJSONObject("result").getJSONObject("controls").getJSONObject("asstbill").getString("selectRows").replace(",", ", "));
    }

    @Test
    public void underTheDhcAppTheLicenceRefusesTheConsole() {
        JSONObject s = Scenarios.load("settle-console.json");
        // With the run's app set to "dhc" the page open is cancelled, no tree control is built and
        // nothing is written.
        s.getJSONObject("run").put("app", "dhc");
        JSONObject out = Runner.run(s);
        assertEquals(true, out.getJSONObject("result").containsKey("cancelled"));
        assertNull(out.getJSONObject("result").getJSONObject("controls").get("treeview"));
        assertEquals(0, out.getJSONObject("changes").size());
    }
}
