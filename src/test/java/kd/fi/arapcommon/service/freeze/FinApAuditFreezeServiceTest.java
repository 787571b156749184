/*
 * Runs the audit freeze service on the prepay-freeze scenario and checks the freeze states and the
 * freeze log it writes. Payables whose order's prepayment is short are frozen. Unfreezing reaches
 * only bills that were frozen automatically and leaves those frozen by hand as they are, and
 * nothing happens while the execution control is off.
 */
package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class FinApAuditFreezeServiceTest {
    @Test
    public void freezesPayablesWhosePurchaseOrderPrepaymentIsNotFullyPaid() {
        JSONObject changes = Scenarios.run("prepay-freeze.json").getJSONObject("changes");
        // PO-1 agreed 100 prepaid, 60 paid: AP-1 frozen; PO-2 prepaid in full: AP-2 not; AP-3 is an expense bill
        assertEquals("11: allfreeze", FreezeRuns.frozen(Scenarios.load("prepay-freeze.json")));
        JSONObject log = changes.getJSONObject("ap_freezelog").getJSONArray("created").getJSONObject(0);
        // The log names bill 11, the freeze, an automatic operation and a whole-bill range.
        assertEquals("11 allfreeze auto bill", log.getString("billid") + " " + log.getString("businessop") + " " + log.getString("optype") + " "
            + log.getString("oprange"));
    }

    @Test
    public void unfreezesOnlyAutoFrozenBillsAndDoesNothingWhenTheControlIsOff() {
        JSONObject s = FreezeRuns.withAp1AutoFrozen(FreezeRuns.scenario("FinApAuditFreezeService", "[[11, 14], false]"));
        JSONArray bills = s.getJSONObject("data").getJSONArray("ap_finapbill");
        // A copy of AP-1 as bill 14, with a new plan row id, gives a second frozen payable.
        JSONObject byHand = JSON.parseObject(bills.getJSONObject(0).toJSONString());
        byHand.put("id", 14);
        byHand.getJSONArray("planentity").getJSONObject(0).put("id", 140);
        bills.add(byHand);
        // Its log entry marks the freeze as manual.
        s.getJSONObject("data").getJSONArray("ap_freezelog").add(JSON.parseObject("{\"id\": 2, \"billid\": \"14\", \"businessop\": \"allfreeze\", \"optype\": \"manual\"}"));
        // AP-4 was frozen by hand, so only AP-1 is unfrozen
        assertEquals("11: unfreeze", FreezeRuns.frozen(s));

        s = Scenarios.load("prepay-freeze.json");
        s.getJSONObject("data").getJSONArray("arap_execcontrol").getJSONObject(0).put("enable", false);
        // With the control off the run makes no changes, not even a log.
        assertEquals("{}", Runner.run(s).getJSONObject("changes").toString());
    }
}
