/*
 * Tests the transfer-pay micro service on transfer-pay-micro.json, which pushes bill entries to
 * another supplier through one ap.finaptransfer.assignBillEntryPush call. Each pushed element
 * carries tarFieldValueMap with the head and entry values, and when settling by plan rows it also
 * carries tarInvEntrys with the plan rows. pushed checks the service name and returns the third
 * call param. assertAmounts compares with compareTo, so scales such as 113 and 113.00 count as
 * equal.
 */
package kd.fi.arapcommon.api.transfer;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AbstractTransferPayMicroServiceTest {
    @Test
    public void transfersEntriesToTheSupplierSplittingEachAmountByItsTaxRate() {
        JSONObject out = Scenarios.run("transfer-pay-micro.json");
        assertEquals("[9001]", out.getJSONObject("result").getJSONArray("transfer_bill_ids").toJSONString());
        JSONArray params = pushed(out);
        JSONObject first = params.getJSONObject(0).getJSONObject("tarFieldValueMap");
        assertEquals(601, first.getJSONObject("asstact").getIntValue("id"));
        assertEquals("bd_supplier", first.getString("asstacttype"));
        assertEquals(1, first.getJSONObject("payproperty").getIntValue("id"));
        assertEquals("moved", first.getString("remark"));
        assertEquals("first", first.getString("e_remark"));
        // The first entry of 113 splits into 100 amount and 13 tax, a rate of 13%, while the
        // second entry of 20 carries no tax.
        assertAmounts(first, "113", "100", "13");
        assertAmounts(params.getJSONObject(1).getJSONObject("tarFieldValueMap"), "20", "20", "0");
        assertEquals("transfer", params.getJSONObject(1).getString("transferType"));
    }

    @Test
    public void plansShareTheTotalByUnlockedAmountAndWholeBillsCarryTheirPlans() {
        // settled by plan rows: 133 over plans of 113 and 50 gives 92.20 and 40.80, each passed to its rows
        JSONObject s = Scenarios.load("transfer-pay-micro.json");
        // Adding this appParams entry, with ap_003 set to 2, turns on the settle-by-plan case that
        // the test describes.
        s.getJSONObject("settings").put("appParams", JSONObject.parseObject("{\"+HKZHSKFXOX\": {\"100\": {\"ap_003\": 2}}}"));
        JSONArray params = pushed(Runner.run(s));
        // The share is 133 × 113 / 163 ≈ 92.20 and 133 × 50 / 163 ≈ 40.80, and 92.20 at 13% splits
        // into 92.20 / 1.13 ≈ 81.59 amount and 10.61 tax.
        assertAmounts(params.getJSONObject(0).getJSONObject("tarFieldValueMap"), "92.20", "81.59", "10.61");
        assertAmounts(params.getJSONObject(1).getJSONObject("tarFieldValueMap"), "40.80", "40.80", "0");
        JSONArray plans = params.getJSONObject(0).getJSONArray("tarInvEntrys");
        assertEquals(0, new BigDecimal("40.80").compareTo(plans.getJSONObject(1).getBigDecimal("p_transpricetaxtotal")));

        s = Scenarios.load("transfer-pay-micro.json");
        // transferAll with no entries list transfers whole bills; the first plan keeps its own
        // 113, and the offset type reaches each pushed element.
        s.getJSONObject("run").fluentPut("method", "transferAll").getJSONArray("args").getJSONObject(0).fluentPut("transferType", "offset").remove("entries");
        params = pushed(Runner.run(s));
        assertEquals(2, params.size());
        assertEquals("offset", params.getJSONObject(1).getString("transferType"));
        plans = params.getJSONObject(0).getJSONArray("tarInvEntrys");
        assertEquals(0, new BigDecimal("113").compareTo(plans.getJSONObject(0).getBigDecimal("p_transpricetaxtotal")));
        assertEquals(31, plans.getJSONObject(1).getIntValue("p_payrate"));

        s = Scenarios.load("transfer-pay-micro.json");
        JSONObject request = s.getJSONObject("run").getJSONArray("args").getJSONObject(0);
        request.getJSONArray("entries").getJSONObject(1).put("entrySeq", 3);
        assertEquals("java.lang.IllegalArgumentException: 单据未找到分录序号[3]", Runner.run(s).getString("error"));
        // The request still has the bad entry sequence, yet the supplier error is reported, so the
        // supplier number is checked first.
        request.put("supplierNumber", "S-9");
        assertEquals("java.lang.IllegalArgumentException: 转付对象编码[S-9]不存在", Runner.run(s).getString("error"));
    }

    @Test
    public void plansShareTheTotalOnlyOverTheListedEntries() {
        // settled by plan rows, only the first entry listed: its 113 all goes to it and to its plan row
        JSONObject s = Scenarios.load("transfer-pay-micro.json");
        s.getJSONObject("settings").put("appParams", JSONObject.parseObject("{\"+HKZHSKFXOX\": {\"100\": {\"ap_003\": 2}}}"));
        // Removing index 1 drops the second entry, so only one element is pushed and the second
        // plan row gets zero.
        s.getJSONObject("run").getJSONArray("args").getJSONObject(0).getJSONArray("entries").remove(1);
        JSONArray params = pushed(Runner.run(s));
        assertEquals(1, params.size());
        assertAmounts(params.getJSONObject(0).getJSONObject("tarFieldValueMap"), "113", "100", "13");
        JSONArray plans = params.getJSONObject(0).getJSONArray("tarInvEntrys");
        assertEquals(0, new BigDecimal("113").compareTo(plans.getJSONObject(0).getBigDecimal("p_transpricetaxtotal")));
        assertEquals(0, BigDecimal.ZERO.compareTo(plans.getJSONObject(1).getBigDecimal("p_transpricetaxtotal")));
    }

    private static JSONArray pushed(JSONObject out) {
        JSONObject call = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("ap.finaptransfer.assignBillEntryPush", call.getString("service"));
        // The third param of the call holds the list of pushed entries.
        return call.getJSONArray("params").getJSONArray(2);
    }

    private static void assertAmounts(JSONObject values, String total, String amount, String tax) {
        assertEquals(0, new BigDecimal(total).compareTo(values.getBigDecimal("e_pricetaxtotal")));
        assertEquals(0, new BigDecimal(amount).compareTo(values.getBigDecimal("e_amount")));
        assertEquals(0, new BigDecimal(tax).compareTo(values.getBigDecimal("e_tax")));
    }
}
