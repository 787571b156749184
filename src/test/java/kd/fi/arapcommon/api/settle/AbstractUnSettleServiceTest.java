/*
 * Tests unsettling on unsettle-service.json, by bill id or by bill number, through run, which
 * replaces the run section's method and args. pks sorts the returned settlement record keys so the
 * assertions ignore order.
 */
package kd.fi.arapcommon.api.settle;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class AbstractUnSettleServiceTest {
    @Test
    public void unsettlesTheRecordsWhereTheBillIsMainOrAssisting() {
        // bill 11 is the main bill of 901 and an assisting bill of 902; 903 is of another entity
        assertEquals("[901, 902]", pks(Scenarios.run("unsettle-service.json")));
    }

    @Test
    public void findsRecordsByNumberAndStopsOnBadInputOrFailedUnsettle() {
        assertEquals("[901, 902]", pks(run("unSettleByBillNo", "ap_finapbill", list("AP-1"))));

        // Unknown bill 99 gives a message as data rather than an error, while an empty entity name
        // throws UnSettleServiceBizException.
        assertEquals("没有查到对应的结算记录。", run("unSettleByBillId", "ap_finapbill", list(99)).getJSONObject("result").getString("data"));
        assertEquals("kd.fi.arapcommon.exception.UnSettleServiceBizException: 参数【单据标识】为空，请检查。",
            run("unSettleByBillId", "", list(11)).getString("error"));
        // the unsettle operation refuses the written-off record 904, so the service fails
        String error = run("unSettleByBillId", "ap_finapbill", list(14)).getString("error");
        assertEquals(true, error.contains("红冲生成的结算记录不允许反结算"));
    }

    private static JSONObject run(String method, Object... args) {
        JSONObject s = Scenarios.load("unsettle-service.json");
        s.getJSONObject("run").put("method", method);
        // Each arg becomes one element of the args array, so the entity and the list of ids or
        // numbers stay separate args.
        s.getJSONObject("run").put("args", list(args));
        return Runner.run(s);
    }

    private static JSONArray list(Object... items) {
        JSONArray a = new JSONArray();
        for (Object i : items) {
            a.add(i);
        }
        return a;
    }

    private static String pks(JSONObject out) {
        List<Long> pks = out.getJSONObject("result").getJSONArray("settleRecordPKs").toJavaList(Long.class);
        pks.sort(null);
        return pks.toString();
    }
}
