/*
 * Checks the bill operation endpoint by running the bill-operate.json scenario through Scenarios,
 * either as stored or with its run params replaced by a request from params. The first test reads
 * both the result data and the recorded changes. The second loops over refused requests and checks
 * only the error code and the message prefix.
 */
package kd.fi.arapcommon.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class BillOperateApiControllerTest {
    /**
     * Builds the request body with entityName, operationKey and billIds nested under an outer
     * params key, because runWith stores this whole object as the run section's params entry.
     */
    private static JSONObject params(String entity, String op, Object ids) {
        JSONObject p = new JSONObject();
        p.put("entityName", entity);
        p.put("operationKey", op);
        p.put("billIds", ids);
        JSONObject wrap = new JSONObject();
        wrap.put("params", p);
        return wrap;
    }

    @Test
    public void submitsListedBillsAndReportsMissingAndRefusedOnes() {
        JSONObject out = Scenarios.run("bill-operate.json");
        JSONObject data = out.getJSONObject("result").getJSONObject("data");
        // Overall success is false because two of the three listed bills fail, even though 501
        // went through.
        assertEquals(false, data.getBoolean("success"));
        assertEquals("[\"501\"]", data.getJSONArray("success_bill_ids").toJSONString());
        assertEquals("[\"502\",\"503\"]", data.getJSONArray("fail_bill_ids").toJSONString());
        assertEquals(2, data.getJSONArray("error_messages").size());
        assertEquals("[\"A\",\"B\"]", out.getJSONObject("changes").getJSONObject("ap_finapbill")
            .getJSONArray("updated").getJSONObject(0).getJSONArray("billstatus").toJSONString());
    }

    @Test
    public void refusesUnlistedEntityOperationAndBadIds() {
        String[][] cases = {
            {"ap_other", "submit", "501", "不支持的单据类型"},
            {"ap_finapbill", "close", "501", "不支持的操作"},
            {"ap_finapbill", "submit", "12a", "无法将值转为Long"},
            {"ap_finapbill", "submit", " , ", "单据ID列表解析结果为空"},
        };
        for (String[] c : cases) {
            JSONObject result = Scenarios.runWith("bill-operate.json", "params", params(c[0], c[1], c[2])).getJSONObject("result");
            assertEquals(c[3], "bill_operate_error", result.getString("errorCode"));
            assertEquals(c[3], true, result.getString("message").startsWith(c[3]));
        }
    }
}
