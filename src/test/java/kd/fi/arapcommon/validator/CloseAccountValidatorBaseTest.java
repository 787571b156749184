package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

/** Closing on 2024-03-31: org A has bills in transit, org B is still initialising, org C's current date is later. */
public class CloseAccountValidatorBaseTest {

    @Test
    public void refusesUninitialisedAndEarlyClosesAndBindsTheBlockingBills() {
        JSONObject out = Scenarios.run("close-account-validate.json");
        JSONArray errors = out.getJSONArray("result").getJSONArray(3);
        assertEquals(5, errors.size());
        assertEquals("关账日期之前，组织“Org A”存在已开票未确认应收的开票申请单，请关注应收是否入账。", errors.getJSONObject(0).getString("message"));
        assertEquals("关账日期之前，组织“Org A”存在未审批的单据或已审批但现销未结算的单据，无法关账。", errors.getJSONObject(1).getString("message"));
        // audited AR-22 and AR-23 (after the close date) do not block; nor does the fully pushed SIM-32
        assertEquals("ar_finarbill存在2张在途单据：AR-21、AR-24。sim_original_bill存在1张在途单据：SIM-31。", errors.getJSONObject(2).getString("message"));
        assertEquals("组织“Org B”未结束初始化，无法进行关账操作。", errors.getJSONObject(3).getString("message"));
        assertEquals("组织“Org C”关账日期不能小于该组织当前日期。", errors.getJSONObject(4).getString("message"));

        JSONArray saved = out.getJSONObject("changes").getJSONObject("ar_closeaccount").getJSONArray("updated");
        assertEquals(1, saved.size());
        JSONArray rows = saved.getJSONObject(0).getJSONArray("entryentity").getJSONArray(1);
        assertEquals("ar_finarbill 2", rows.getJSONObject(0).getString("billtype") + " " + rows.getJSONObject(0).getString("count"));
        assertEquals("sim_original_bill 1", rows.getJSONObject(1).getString("billtype") + " " + rows.getJSONObject(1).getString("count"));
    }
}
