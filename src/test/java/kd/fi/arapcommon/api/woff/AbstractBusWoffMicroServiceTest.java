/*
 * Drives the bus write-off micro-service through the "bus-woff-micro.json" scenario and checks its
 * result ids, the push call it records, or the error it raises. Scenarios.run covers the unedited
 * case. Otherwise Scenarios.load returns the scenario as a JSONObject that a test edits, removing
 * entries, changing an org or adding seed rows, before Runner.run executes it. The output is read
 * back as "result", "calls" (the services invoked with their params) or "error".
 */
package kd.fi.arapcommon.api.woff;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AbstractBusWoffMicroServiceTest {
    @Test
    public void pushesEachRequestedEntryBySeqWithItsWriteOffAmount() {
        JSONObject out = Scenarios.run("bus-woff-micro.json");
        assertEquals("[9001,9002]", out.getJSONObject("result").getJSONArray("woff_bill_ids").toJSONString());
        assertEquals("[700]", out.getJSONObject("result").getJSONArray("src_bus_bill_ids").toJSONString());
        JSONObject call = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("ap.busapwoff.assignBillEntryPush", call.getString("service"));
        JSONArray params = call.getJSONArray("params").getJSONArray(2);
        assertEquals(72L, params.getJSONObject(0).getLongValue("sourBillEntryId"));
        // Amount-based payment property by default, so each entry's write-off amount goes into
        // e_pricetaxtotal: 30 for the first entry, 12.5 for the second.
        assertEquals("{\"e_pricetaxtotal\":30}", params.getJSONObject(0).getJSONObject("tarFieldValueMap").toJSONString());
        assertEquals("{\"e_pricetaxtotal\":12.5}", params.getJSONObject(1).getJSONObject("tarFieldValueMap").toJSONString());
    }

    @Test
    public void pushesWholeBillsQuantitiesOrRefusesUnknownInput() {
        JSONObject s = Scenarios.load("bus-woff-micro.json");
        JSONObject request = s.getJSONObject("run").getJSONArray("args").getJSONObject(0);
        // Without "entries" the whole bill is pushed: one new id 9003, and a bill-level row with
        // source bill 700 and entry id 0.
        request.remove("entries");
        JSONObject out = Runner.run(s);
        assertEquals("[9003]", out.getJSONObject("result").getJSONArray("woff_bill_ids").toJSONString());
        JSONObject whole = out.getJSONArray("calls").getJSONObject(0).getJSONArray("params").getJSONArray(1).getJSONObject(0);
        assertEquals(700L, whole.getLongValue("sourBillId"));
        assertEquals(0L, whole.getLongValue("sourBillEntryId"));

        s = Scenarios.load("bus-woff-micro.json");
        // With isbasedonamt false on the payment property, the same 30 is written to e_quantity
        // instead of e_pricetaxtotal.
        s.getJSONObject("data").getJSONArray("bd_payproperty").getJSONObject(0).put("isbasedonamt", false);
        JSONArray params = Runner.run(s).getJSONArray("calls").getJSONObject(0).getJSONArray("params").getJSONArray(2);
        assertEquals("{\"e_quantity\":30}", params.getJSONObject(0).getJSONObject("tarFieldValueMap").toJSONString());

        s = Scenarios.load("bus-woff-micro.json");
        request = s.getJSONObject("run").getJSONArray("args").getJSONObject(0);
        request.getJSONArray("entries").getJSONObject(0).put("entrySeq", 5);
        assertEquals("java.lang.IllegalArgumentException: 分录序号[5]不存在", Runner.run(s).getString("error"));
        // The edits stack on one request, so each later run still carries the earlier bad values.
        // The expected errors therefore show that billNo is checked before orgNumber, and
        // orgNumber before the entry sequence.
        request.put("orgNumber", "BU-9");
        assertEquals("java.lang.IllegalArgumentException: 结算组织编码[BU-9]不存在", Runner.run(s).getString("error"));
        request.put("billNo", "");
        assertEquals("java.lang.IllegalArgumentException: 必填参数 [billNo] 不能为空", Runner.run(s).getString("error"));
    }

    @Test
    public void writesOffTheBillOfTheNamedOrgWhenAnotherOrgHasTheSameNumber() {
        JSONObject s = Scenarios.load("bus-woff-micro.json");
        // A second org BU-2 owns a bill with the same number BUS-001, so the bill lookup must be
        // scoped by org: naming BU-2 gives source bill 800, not 700.
        s.getJSONObject("data").getJSONArray("bos_org").add(JSONObject.parseObject("{\"id\": 200, \"number\": \"BU-2\"}"));
        s.getJSONObject("data").getJSONArray("ap_busbill").add(JSONObject.parseObject("{\"id\": 800, \"billno\": \"BUS-001\", \"org\": 200}"));
        JSONObject request = s.getJSONObject("run").getJSONArray("args").getJSONObject(0);
        request.remove("entries");
        request.put("orgNumber", "BU-2");
        assertEquals("[800]", Runner.run(s).getJSONObject("result").getJSONArray("src_bus_bill_ids").toJSONString());
    }
}
