package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class ExpenseAllocationConvertPluginTest {
    @Test
    public void reallocatesOnlyTargetsWhoseAllocationMissesTheDetailTotal() {
        JSONArray targets = Scenarios.run("expense-allocation-convert.json").getJSONObject("result").getJSONArray("targets");
        // detail total 100.00 at rate 7: amounts from the percents, residues in the last row
        assertEquals("[33.33,33.33,33.34]", column(targets, 0, "a_allocationamt"));
        assertEquals("[233.31,233.31,233.38]", column(targets, 0, "a_localamt"));
        // allocation already sums to the detail total: kept as converted
        assertEquals("[50,50]", column(targets, 1, "a_allocationamt"));
    }

    private static String column(JSONArray targets, int bill, String field) {
        JSONArray out = new JSONArray();
        for (Object row : targets.getJSONObject(bill).getJSONArray("allocationentry")) {
            out.add(((JSONObject) row).getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return out.toJSONString().replace("\"", "");
    }
}
