/*
 * Runs the close-period check item SimOriginalBillOnPassageCheck for a given org over a fixed
 * period from "close-period-check.json". A blocked org gets isSuccess false with the view id
 * sim_original_bill and a serialized QFilter naming the offending bill ids. An org with no such
 * bills passes.
 */
package kd.fi.arapcommon.checkitem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.bos.orm.query.QFilter;

public class SimOriginalBillOnPassageCheckTest {
    private static JSONObject check(long orgId) {
        JSONObject s = Scenarios.load("close-period-check.json");
        // Replaces "run" so the check class and its context of org and period are set per call.
        // The end time is at the end of the day, so bills on the period's last day fall inside.
        s.put("run", JSON.parseObject("{\"kind\":\"check\",\"class\":\"kd.fi.arapcommon.checkitem.SimOriginalBillOnPassageCheck\","
            + "\"context\":{\"orgId\":" + orgId + ",\"periodStartDate\":\"2026-11-01\",\"periodEndDate\":\"2026-11-30 23:59:59\"}}"));
        return Runner.run(s).getJSONObject("result");
    }

    @Test
    public void failsOnlyOnValidUnpushedBillsInsideThePeriod() {
        JSONObject blocked = check(100);
        assertEquals(false, blocked.getBoolean("isSuccess"));
        assertEquals("sim_original_bill", blocked.getString("onlineViewId"));
        // The filter string is parsed back into a QFilter; its value, the id list [901], shows
        // that only bill 901 blocks org 100.
        QFilter ids = QFilter.fromSerializedString(blocked.getString("onlineQueryParams"));
        assertEquals("[901]", JSON.toJSONString(ids.getValue()));
        assertEquals(true, check(200).getBoolean("isSuccess"));
    }
}
