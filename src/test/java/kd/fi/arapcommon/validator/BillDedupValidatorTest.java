/*
 * Checks that a source bill already pushed to one target cannot be pushed to a second one. Of the
 * bills 701 to 703 in the scenario, only 702 is refused, with a single error.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class BillDedupValidatorTest {
    @Test
    public void refusesASecondTargetForAnAlreadyPushedSourceBill() {
        JSONObject result = Scenarios.run("bill-dedup.json").getJSONObject("result");
        assertEquals("[701,703]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals(702L, errors.getJSONObject(0).getLongValue("pk"));
    }
}
