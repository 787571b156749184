/*
 * Checks the validator that, inside a workflow, refuses changes to a split-plan dimension on the
 * detail rows of an already split bill. The scenario's objects are the edited bills 801 to 804;
 * 801 differs from its stored version in the project of a row. Rows that are added or dropped
 * count as changes too, and with no option set nothing is checked.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Runs through the payables app's example subclass, kd.fi.ap.validator.FinApPlanDimModifyValidator. */
public class AbstractPlanDimModifyValidatorTest {
    @Test
    public void aWorkflowMayNotChangeTheSplitDimensionOfAStoredRow() {
        JSONObject result = Scenarios.run("plan-dim-modify.json").getJSONObject("result");
        // Only 801 is refused, with a message that the bill was split by a split scheme and the
        // workflow may not change the detail's project.
        assertEquals("[802,803,804]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(801L, result.getJSONArray("errors").getJSONObject(0).getLongValue("pk"));
        assertEquals("单据已按拆分方案拆分，工作流中不允许修改明细的“project”。",
            result.getJSONArray("errors").getJSONObject(0).getString("message"));
    }

    @Test
    public void rowsAddedOrDroppedWithADimensionValueCountTooAndOutsideAWorkflowNothingIsChecked() {
        JSONObject s = Scenarios.load("plan-dim-modify.json");
        JSONArray page = s.getJSONObject("run").getJSONArray("objects");
        // 801 drops its row holding project 2; 802 adds a row with a material
        page.getJSONObject(0).getJSONArray("detailentry").remove(1);
        // Giving 802's second row material 4 adds a dimension value on a new row, which is refused
        // just like an edit.
        page.getJSONObject(1).getJSONArray("detailentry").getJSONObject(1).put("material", 4);
        JSONArray errors = Runner.run(s).getJSONObject("result").getJSONArray("errors");
        assertEquals(2, errors.size());
        assertEquals("单据已按拆分方案拆分，工作流中不允许修改明细的“project”。", errors.getJSONObject(0).getString("message"));
        assertEquals("单据已按拆分方案拆分，工作流中不允许修改明细的“material”。", errors.getJSONObject(1).getString("message"));

        // Removing the option takes the run outside a workflow, so no bill is checked and all four
        // pass.
        s.getJSONObject("run").remove("option");
        assertEquals("[801,802,803,804]", Runner.run(s).getJSONObject("result").getJSONArray("successPkIds").toJSONString());
    }
}
