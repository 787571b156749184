/*
 * Tests the settle micro service on settle-micro-service.json. A valid request settles main bills
 * against assisting bills, and the recorded outgoing call is checked. Invalid requests must fail
 * before any call is made. request edits one field of the first run arg; error runs it, asserts
 * that no call was made and strips the exception class from the message.
 */
package kd.fi.arapcommon.api.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AbstractSettleMicroServiceTest {
    @Test
    public void settlesTheBillsOfTheNumbersAndReportsTheRecordsFound() {
        JSONObject out = Scenarios.run("settle-micro-service.json");
        JSONObject result = out.getJSONObject("result");
        // record 999 of the service's answer is not in the store, so it is not counted
        assertEquals(2, result.getIntValue("settled_count"));
        List<String> details = new ArrayList<>();
        for (Object d : result.getJSONArray("settle_details")) {
            JSONObject detail = (JSONObject) d;
            List<String> entries = new ArrayList<>();
            for (Object e : detail.getJSONArray("entries")) {
                entries.add(((JSONObject) e).getString("asst_bill_no") + " " + ((JSONObject) e).getString("settle_amt"));
            }
            details.add(detail.getString("main_bill_no") + " " + detail.getString("total_settle_amt") + " " + detail.getString("currency") + ": " + entries);
        }
        // The 50 for AP-2 is the sum of its two entries, 30 from PAY-2 and 20 from PAY-1.
        assertEquals("[AP-1 80 CNY: [PAY-1 80], AP-2 50 CNY: [PAY-2 30, PAY-1 20]]", details.toString());
        // the payables app's settle service got the ids of the numbers found (AP-9 is unknown) and the flags
        JSONObject call = out.getJSONArray("calls").getJSONObject(0);
        assertEquals("ap.appaysettle.settle", call.getString("service"));
        JSONObject param = call.getJSONArray("params").getJSONObject(0);
        // Ids are sorted first so the check does not depend on the order in which the service sent
        // them.
        assertEquals("[11, 12]", sorted(param.getJSONArray("mainBillIds")));
        assertEquals("[21, 22]", sorted(param.getJSONArray("asstBillIds")));
        assertEquals("cas_paybill", param.getString("asstEntity"));
        assertTrue(param.getBooleanValue("onlyByBotp"));
        assertEquals("manual", param.getString("settleType"));
    }

    @Test
    public void refusesRequestsItCannotServe() {
        assertEquals("结算组织编码[ORG-X]不存在", error(request("orgNumber", "ORG-X")));
        assertEquals("结算关系[arself]未配置对应的结算服务名称", error(request("settleRelation", "arself")));
        assertEquals("必填参数 [asstBillNos] 不能为空", error(request("asstBillNos", new JSONArray())));
        JSONArray many = new JSONArray();
        // 101 numbers, one more than the limit of 100, trigger the size error.
        for (int i = 0; i < 101; i++) {
            many.add("AP-" + i);
        }
        assertEquals("单次调用主方单据编号最多支持 100 张，当前传入 101 张", error(request("mainBillNos", many)));
    }

    private static JSONObject request(String key, Object value) {
        JSONObject s = Scenarios.load("settle-micro-service.json");
        s.getJSONObject("run").getJSONArray("args").getJSONObject(0).put(key, value);
        return s;
    }

    private static String error(JSONObject scenario) {
        JSONObject out = Runner.run(scenario);
        // A null calls section shows that the request was refused before any service was called.
        assertTrue(out.toString(), out.getJSONArray("calls") == null);
        return out.getString("error").replace("java.lang.IllegalArgumentException: ", "");
    }

    private static String sorted(JSONArray ids) {
        // toJavaList converts to Long so the sort is numeric; sort(null) uses natural order.
        List<Long> list = ids.toJavaList(Long.class);
        list.sort(null);
        return list.toString();
    }
}
