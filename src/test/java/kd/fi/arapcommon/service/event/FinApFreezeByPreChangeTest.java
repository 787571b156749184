/*
 * Runs the pre-change freeze event on payables and the purchase orders they bill, and checks which
 * payables move between frozen and unfrozen and which freeze logs are written. A payable freezes
 * while its order's agreed prepayment is not fully paid net of refunds and is freed once it is;
 * each updated freezestate is an [old, new] pair. The variants edit the loaded scenario: a larger
 * refund, the execution control switched off, the event's source list shortened or removed, and a
 * payment dimension settled per plan line.
 */
package kd.fi.arapcommon.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class FinApFreezeByPreChangeTest {
    @Test
    public void freezesPayablesOfOrdersWithOpenPrepaysAndFreesThoseFullyPaid() {
        JSONObject changes = Scenarios.run("finap-freeze-by-prechange.json").getJSONObject("changes");
        JSONArray updated = changes.getJSONObject("ap_finapbill").getJSONArray("updated");
        // PO-1 agreed 100 prepaid, nothing paid: AP-001 frozen; PO-2 agreed 60, paid 70 less 10 refunded: AP-002 freed
        assertEquals("[\"unfreeze\",\"allfreeze\"]", updated.getJSONObject(0).getJSONArray("freezestate").toJSONString());
        assertEquals("[\"allfreeze\",\"unfreeze\"]", updated.getJSONObject(1).getJSONArray("freezestate").toJSONString());
        // There is one log per changed payable, in the same order as the updates: AP-001's freeze,
        // then AP-002's unfreeze.
        JSONArray logs = changes.getJSONObject("ap_freezelog").getJSONArray("created");
        assertEquals("AP-001", logs.getJSONObject(0).getString("billno"));
        assertEquals("allfreeze", logs.getJSONObject(0).getString("businessop"));
        assertEquals("unfreeze", logs.getJSONObject(1).getString("businessop"));
    }

    @Test
    public void keepsPartlyPaidOrdersFrozenAndDoesNothingWhenSwitchedOffOrForOtherBills() {
        JSONObject s = Scenarios.load("finap-freeze-by-prechange.json");
        // A refund of 20 leaves PO-2 paid 70 − 20 = 50 of its agreed 60, so AP-002 stays frozen
        // and only AP-001 (id 1001) changes.
        s.getJSONObject("data").getJSONArray("cas_paybill").getJSONObject(0).getJSONArray("entry").getJSONObject(0).put("e_refundamt", 20);
        JSONArray updated = Runner.run(s).getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated");
        assertEquals(1, updated.size());
        assertEquals("1001", updated.getJSONObject(0).getString("id"));

        s = Scenarios.load("finap-freeze-by-prechange.json");
        // With the control's enable flag off, the run changes nothing at all.
        s.getJSONObject("data").getJSONArray("arap_execcontrol").getJSONObject(0).put("enable", false);
        assertEquals(new JSONObject(), Runner.run(s).getJSONObject("changes"));

        s = Scenarios.load("finap-freeze-by-prechange.json");
        // Without its first source entry the event changes nothing.
        s.getJSONObject("run").getJSONArray("source").remove(0);
        assertEquals(new JSONObject(), Runner.run(s).getJSONObject("changes"));
        // With no source key at all, the run still ends without an error and changes nothing.
        s.getJSONObject("run").remove("source");
        JSONObject out = Runner.run(s);
        assertNull(out.getString("error"));
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void billsSettledPerPlanLineUnderAPaymentDimensionAreNotJudgedWholeBill() {
        // PO-1 has no payment dimension (whole bill); PO-3's org settles per plan line: dimension 1 agreed 100 and paid 100,
        // dimension 2 agreed 50 and paid nothing, so only AP-003's plan line of dimension 2 freezes
        JSONArray updated = Scenarios.run("finap-freeze-by-prechange-paydim.json").getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated");
        // The second updated bill is AP-003, and because only part of it freezes its state becomes
        // partfreeze.
        assertEquals("1003", updated.getJSONObject(1).getString("id"));
        assertEquals("[\"unfreeze\",\"partfreeze\"]", updated.getJSONObject(1).getJSONArray("freezestate").toJSONString());
        // Plan rows after the run: the first, whose dimension is paid in full, stays unfrozen, and
        // the second is fully frozen.
        JSONArray plans = updated.getJSONObject(1).getJSONArray("planentity").getJSONArray(1);
        assertEquals("unfreeze", plans.getJSONObject(0).getString("e_freezestate"));
        assertEquals("allfreeze", plans.getJSONObject(1).getString("e_freezestate"));
    }
}
