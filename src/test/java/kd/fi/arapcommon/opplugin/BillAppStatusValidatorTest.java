/*
 * Checks the save check on bills against their organisation's initial setup, using the
 * bill-app-status scenario. The second test renames ap_init to ar_init and ap_finapbill to
 * ar_invoice in meta and data, and moves the operation settings, so the same bills are run as AR
 * invoices.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class BillAppStatusValidatorTest {
    @Test
    public void refusesBillsOfUnsetOrgsAndOpeningBillsFromTheStartDateOn() {
        JSONObject result = Scenarios.run("bill-app-status.json").getJSONObject("result");
        // Bills 401 and 404 pass. Errors come in a fixed order: first 402, refused as an opening
        // bill from the start date on, then the bill of org200, which has no initial setup.
        assertEquals("[401,404]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(402L, errors.getJSONObject(0).getLongValue("pk"));
        assertEquals("不允许保存启用日期之后的期初单据。", errors.getJSONObject(0).getString("message"));
        assertEquals("org200没有进行初始化设置，不允许保存单据。", errors.getJSONObject(1).getString("message"));
    }

    @Test
    public void anArInvoiceIsNeverAnOpeningBillAndMayNotPrecedeTheArStartDate() {
        JSONObject s = Scenarios.load("bill-app-status.json");
        for (String part : new String[] {"meta", "data"}) {
            JSONObject p = s.getJSONObject(part);
            p.put("ar_init", p.remove("ap_init"));
            p.put("ar_invoice", p.remove("ap_finapbill"));
        }
        JSONObject ops = s.getJSONObject("settings").getJSONObject("operations");
        ops.put("ar_invoice", ops.remove("ap_finapbill"));
        s.getJSONObject("run").put("entity", "ar_invoice");
        JSONObject result = Runner.run(s).getJSONObject("result");
        // The outcome turns around: 402, refused as an opening bill before, now passes. 401 is
        // refused as a bill dated before the start date, so the invoice is judged as a business
        // bill and never as an opening one.
        assertEquals("[402]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(3, errors.size());
        assertEquals(401L, errors.getJSONObject(0).getLongValue("pk"));
        assertEquals("不允许保存启用日期之前的业务单据。", errors.getJSONObject(0).getString("message"));
    }
}
