/*
 * Checks the conversion condition service: whether a bill's head, rows and formula meet a stored
 * condition. It also covers the switch between all rows and any row, a condition for another
 * counterparty type, a malformed expression, and the list of fields a formula reads. One loaded
 * scenario is edited between runs, so each step builds on the previous edits.
 */
package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class BOTPConditionServiceTest {
    @Test
    public void aBillMatchesWhenItsHeadEveryRowAndTheFormulaPassTheCondition() {
        assertEquals(Boolean.TRUE, Scenarios.run("botp-condition.json").get("result"));
    }

    @Test
    public void rowModesFormulaAndConfigurationErrors() {
        // bill 1202 has a row below 50: all rows must match, or any one row may
        JSONObject s = Scenarios.load("botp-condition.json");
        JSONArray args = s.getJSONObject("run").getJSONArray("args");
        // Only bill 1202 is checked from here on.
        args.getJSONObject(0).put("$ids", new JSONArray().fluentAdd(1202));
        assertEquals(Boolean.FALSE, Runner.run(s).get("result"));
        // Setting the second init value to false relaxes the row rule, and 1202 then passes.
        s.getJSONObject("run").getJSONArray("init").set(1, false);
        assertEquals(Boolean.TRUE, Runner.run(s).get("result"));

        String tag = args.getString(1);
        // The same condition written for bd_supplier no longer matches this customer bill.
        args.set(1, tag.replace("'bd_customer'", "'bd_supplier'"));
        assertEquals(Boolean.FALSE, Runner.run(s).get("result"));

        // A trailing operator makes the expression unparsable; the error begins with the
        // configuration message quoting the expression.
        args.set(1, "{\"expression\": \"recamount +\"}");
        assertTrue(Runner.run(s).getString("error").startsWith("kd.bos.exception.KDBizException: 条件表达式【recamount +】配置错误"));

        s.getJSONObject("run").put("method", "getFormulaFieldsName");
        s.getJSONObject("run").put("args", new JSONArray().fluentAdd(tag));
        // The names go through a TreeSet, so duplicates collapse and the order the service returns
        // does not matter.
        assertEquals("[\"asstacttype\",\"e_amount\",\"recamount\"]",
            new JSONArray(new java.util.ArrayList<>(new java.util.TreeSet<>(Runner.run(s).getJSONArray("result").toJavaList(String.class)))).toJSONString());
    }
}
