/*
 * Runs the confirm-pay freeze service through FreezeRuns on the prepay-freeze scenario, with AP-1
 * set up as frozen automatically, and checks which payables change freeze state. A payable is
 * freed only once the confirmed payment brings its order's prepayment up to the agreed amount. An
 * order with no agreed prepayment is judged by its contract, and under a payment dimension each
 * settle org's plan lines are judged per dimension. When no payable changes state,
 * FreezeRuns.frozen returns an empty string.
 */
package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class ConfirmPayFreezeServiceTest {
    @Test
    public void unfreezesPayablesOnceTheConfirmedPaymentCompletesThePrepayment() {
        // PAY-2 brings PO-1's prepayment to 60 + 40 = 100 of 100
        assertEquals("11: unfreeze", FreezeRuns.frozen(FreezeRuns.withAp1AutoFrozen(FreezeRuns.scenario("ConfirmPayFreezeService", "[[22], false]"))));
    }

    @Test
    public void keepsPayablesFrozenWhileThePrepaymentIsShort() {
        // AP-1 starts out frozen, so unfreezing it is the only change this run can make.
        JSONObject s = FreezeRuns.withAp1AutoFrozen(FreezeRuns.scenario("ConfirmPayFreezeService", "[[22], false]"));
        // PAY-2's row pays 39 instead of 40, giving 60 + 39 = 99 of 100, so AP-1 stays frozen and
        // nothing changes.
        s.getJSONObject("data").getJSONArray("cas_paybill").getJSONObject(1).getJSONArray("entry").getJSONObject(0).put("e_payableamt", 39);
        assertEquals("", FreezeRuns.frozen(s));
    }

    @Test
    public void anOrderWithoutAgreedPrepaymentIsJudgedByItsContract() {
        // AP-1 also bills PO-3: no agreed prepayment, 20 paid; its contract CT-1 agreed 30 and is paid 30
        JSONObject s = FreezeRuns.withAp1AutoFrozen(FreezeRuns.scenario("ConfirmPayFreezeService", "[[22], false]"));
        JSONObject data = s.getJSONObject("data");
        // AP-1 gets a second row on PO-3 that is tied to contract 901, CT-1.
        data.getJSONArray("ap_finapbill").getJSONObject(0).getJSONArray("detailentry").add(JSON.parseObject(
            "{\"corebilltype\": \"pm_purorderbill\", \"corebillid\": 803, \"corebillno\": \"PO-3\", \"e_pricetaxtotal\": 50, \"unsettleamt\": 50, \"e_conbillid\": 901}"));
        // PO-3's only pay plan line is not a prepayment, so the order has no agreed prepayment.
        data.getJSONArray("pm_purorderbill").add(JSON.parseObject("{\"id\": 803, \"billno\": \"PO-3\", \"isallowoverpay\": false, \"invoicesupplier\": 501,"
            + " \"billentry\": [{\"entrysettleorg\": 100}], \"purbillentry_pay\": [{\"payamount\": 50, \"isprepay\": false}]}"));
        // Pay bill 23 pays PO-3 20, and pay bill 24 pays 30 against core bill 901, the contract.
        data.getJSONArray("cas_paybill").addAll(JSON.parseArray("[{\"id\": 23, \"billstatus\": \"D\", \"entry\": [{\"id\": 231, \"e_corebillid\": 803,"
            + " \"e_payableamt\": 20, \"e_refundamt\": 0, \"e_paymenttype\": {\"biztype\": \"202\"}}]}, {\"id\": 24, \"billstatus\": \"D\", \"entry\": [{\"id\": 241, \"e_corebillid\": 901,"
            + " \"e_payableamt\": 30, \"e_refundamt\": 0, \"e_paymenttype\": {\"biztype\": \"202\"}}]}]"));
        // PO-1 is complete and CT-1 is paid 30 of 30, so AP-1 unfreezes.
        assertEquals("11: unfreeze", FreezeRuns.frozen(s));
    }

    @Test
    public void judgesThePlanLinesOfEachSettleOrgOfAnOrderUnderAPaymentDimension() {
        // PO-3 settles in orgs 200 (AP-003) and 300 (AP-004) per plan line: PAY-900 pays dimension 1's 100 in full,
        // dimension 2's 50 stays unpaid, so the plan line of dimension 2 freezes on the payables of both orgs
        JSONObject s = Scenarios.load("finap-freeze-by-prechange-paydim.json");
        // Replaces the scenario's run with a direct call of freeze on pay bill 900.
        s.put("run", JSON.parseObject("{\"kind\": \"call\", \"class\": \"kd.fi.arapcommon.service.freeze.ConfirmPayFreezeService\", \"method\": \"freeze\", \"args\": [[900], true]}"));
        JSONObject data = s.getJSONObject("data");
        // The pay row now pays a purchase order from settle org 200 under biztype 202.
        data.getJSONArray("cas_paybill").getJSONObject(0).getJSONArray("entry").getJSONObject(0)
            .fluentPut("e_corebilltype", "pm_purorderbill").fluentPut("settleorg", 200).put("e_paymenttype", JSON.parseObject("{\"biztype\": \"202\"}"));
        // Gives PO-3 a second settle org, 300.
        data.getJSONArray("pm_purorderbill").getJSONObject(1).getJSONArray("billentry").add(JSON.parseObject("{\"id\": 89, \"entrysettleorg\": 300}"));
        // AP-004 is a copy of AP-003 made through JSON text, with fresh ids for the bill, its
        // detail row and its plan rows so that none clashes with AP-003's.
        JSONObject ap4 = JSON.parseObject(data.getJSONArray("ap_finapbill").getJSONObject(1).toJSONString());
        ap4.fluentPut("id", 1004).fluentPut("billno", "AP-004").put("org", 300);
        ap4.getJSONArray("detailentry").getJSONObject(0).put("id", 41);
        ap4.getJSONArray("planentity").getJSONObject(0).put("id", 42);
        ap4.getJSONArray("planentity").getJSONObject(1).put("id", 43);
        data.getJSONArray("ap_finapbill").add(ap4);
        // The payables of both orgs freeze only their dimension 2 plan line, so each ends
        // partfreeze.
        assertEquals("1003: partfreeze, 1004: partfreeze", FreezeRuns.frozen(s));
    }
}
