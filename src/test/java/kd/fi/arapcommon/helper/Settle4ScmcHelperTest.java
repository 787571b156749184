package kd.fi.arapcommon.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class Settle4ScmcHelperTest {
    @Test
    public void settlementWritesBackOntoTheCoreOrdersAndContractsOfTheSettledRows() {
        JSONObject out = Scenarios.run("settle-scmc-writeback.json");
        JSONArray calls = out.getJSONArray("calls");
        assertEquals(4, calls.size());
        // apself (taken from the first record): the order row to the order, order and contract rows to the contract;
        // bill 2's row has no core bill and is left out
        assertEquals("pm.PurFiService.WbApQtyAndAmount", calls.getJSONObject(0).getString("service"));
        JSONArray order = calls.getJSONObject(0).getJSONArray("params").getJSONArray(0);
        assertEquals(1, order.size());
        assertEquals(501L, order.getJSONObject(0).getLongValue("mainBillId"));
        assertEquals(100, order.getJSONObject(0).getIntValue("settleAmt"));
        assertEquals("apself", order.getJSONObject(0).getString("settleRelation"));
        assertEquals("conm.PurConmService.wbPurContAp", calls.getJSONObject(1).getString("service"));
        JSONArray contract = calls.getJSONObject(1).getJSONArray("params").getJSONArray(0);
        assertEquals(2, contract.size());
        assertEquals(601L, contract.getJSONObject(1).getLongValue("mainBillId"));
        // the order row resent to the contract keeps its idempotent key
        assertEquals(order.getJSONObject(0).getLong("idempotentkey"), contract.getJSONObject(0).getLong("idempotentkey"));
        // recsettle: the sales order's receipt amount, then its contract side
        assertEquals("sm.SalWbService.wbSOAmount", calls.getJSONObject(2).getString("service"));
        assertEquals("sm_salorder", calls.getJSONObject(2).getJSONArray("params").getJSONArray(0).getJSONObject(0).getString("arMainBillEntity"));
        assertEquals("conm.SalConmService.wbSalContAmount", calls.getJSONObject(3).getString("service"));
    }

    @Test
    public void theSettleWriteBackSendsBothFinanceBillSidesToTheirOrdersAndContracts() {
        // FAP-701 against PY-801 through the micro service: row 7011 (order PO-81) and row 7012 (contract CT-82)
        JSONArray calls = Scenarios.run("settle-scmc-micro.json").getJSONArray("calls");
        assertEquals("ap.appaysettle.settle", calls.getJSONObject(0).getString("service"));
        assertEquals("scmc.pm.WbPayAmountService", calls.getJSONObject(1).getString("service"));
        assertTrue(calls.getJSONObject(1).getString("param").contains("mainBillEntryId=811,"));
        assertEquals("scmc.conm.PurConmService", calls.getJSONObject(2).getString("service"));
        assertTrue(calls.getJSONObject(2).getString("param").contains("mainBillEntryId=821,"));
        // apself: the assisting payable FAP-702 writes back its own row too
        JSONObject s = Scenarios.load("settle-scmc-micro.json");
        s.put("run", s.getJSONObject("runs").get("apself"));
        calls = Runner.run(s).getJSONArray("calls");
        assertEquals(4, calls.size());
        assertTrue(calls.getJSONObject(2).getString("param").contains("mainBillEntryId=812,"));
    }
}
