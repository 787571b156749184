/*
 * Reuses match-service.json but swaps in PreEntrySettleMatchService and sets the payment row's
 * extFields.billId, so only that id decides the match. result[1] is the second call's boolean
 * answer.
 */
package kd.fi.arapcommon.service.match;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class PreEntrySettleMatchServiceTest {
    @Test
    public void matchesRowsCarryingTheSameBillIdOnly() {
        // Of the two ids, only 7 gives a match against the scenario's payable row.
        assertEquals(true, match(7));
        assertEquals(false, match(8));
    }

    private static boolean match(int asstBillId) {
        JSONObject s = Scenarios.load("match-service.json");
        s.getJSONObject("run").put("class", "kd.fi.arapcommon.service.match.PreEntrySettleMatchService");
        s.getJSONObject("run").getJSONArray("calls").getJSONObject(1).getJSONArray("args").getJSONObject(1).getJSONObject("extFields").put("billId", asstBillId);
        return Runner.run(s).getJSONArray("result").getBooleanValue(1);
    }
}
