/*
 * Checks the validator for GL import schemes into receivables. A scheme passes only when its
 * settlement org is still initialising and the user may add ar_finarbill bills. It also checks the
 * main ledger's period type and start period, whether the ledger has finished initialising, and
 * whether a numbering rule exists. When the scheme has no useorg, the org comes from the option.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class GlImportValidatorTest {
    @Test
    public void letsOnlySchemesOfOrgsStillInitialisingWithAddRightsThrough() {
        JSONObject result = Scenarios.run("gl-import-validate.json").getJSONObject("result");
        assertEquals("[701]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(4, errors.size());
        // org200 has finished initialising, so opening bills can no longer be imported into it.
        assertEquals("结算组织“org200”已经初始化完成，不能导入期初单据。", errors.getJSONObject(0).getString("message"));
        // Mapping row 1, org200: the user lacks the right to add ar_finarbill bills.
        assertEquals("“映射信息”第1行，组织：org200，没有[ar_finarbill]的新增权限。", errors.getJSONObject(1).getString("message"));
        // org300 has no initialisation setup at all, so it must be maintained first.
        assertEquals("结算组织“org300”没有进行初始化设置，请维护。", errors.getJSONObject(2).getString("message"));
    }

    @Test
    public void checksTheLedgerPeriodsAndTheNumberingRuleAndTakesTheOrgFromTheOption() {
        JSONObject s = Scenarios.load("gl-import-validate.json");
        // From here on only scheme 701 is validated.
        s.getJSONObject("run").put("ids", new JSONArray(Arrays.asList(701)));
        JSONObject data = s.getJSONObject("data");
        // the module starts in period 1, before the ledger's start period 3, on another period type
        data.getJSONArray("ar_init").getJSONObject(0).fluentPut("startperiod", 201).put("periodtype", 2);
        data.getJSONArray("gl_accountbook").getJSONObject(0).put("startperiod", 203);
        // With useorg removed from the scheme, org 100 given in the run's option is used instead.
        data.getJSONArray("ar_glimportscheme").getJSONObject(0).remove("useorg");
        s.getJSONObject("run").put("option", new JSONObject().fluentPut("useorg", "100"));
        // Without code rules, ar_finarbill has no numbering rule, which is the third error.
        s.getJSONObject("settings").remove("codeRules");
        JSONArray errors = Runner.run(s).getJSONObject("result").getJSONArray("errors");
        assertEquals(3, errors.size());
        assertEquals("结算组织“org100”会计主账簿的期间类型与结算组织不一致，请修改。", errors.getJSONObject(0).getString("message"));
        assertEquals("结算组织“org100”的“应收”启用期间不在对应会计主账簿的启用期间与当前期间范围内，无法导入。", errors.getJSONObject(1).getString("message"));
        assertEquals("ar_finarbill无对应编码规则，请先设置编码规则再导入。", errors.getJSONObject(2).getString("message"));

        // a ledger still initialising stops the period checks
        data.getJSONArray("gl_accountbook").getJSONObject(0).put("isendinit", false);
        s.getJSONObject("settings").put("codeRules", new JSONObject().fluentPut("ar_finarbill", "AR"));
        errors = Runner.run(s).getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        // An unfinished ledger is the only message left; the period-type and start-period errors
        // no longer appear, and the numbering rule now exists.
        assertEquals("结算组织“org100”总账没有结束初始化。", errors.getJSONObject(0).getString("message"));
    }
}
