/*
 * Checks the business-partner detail report form. The scenario's run rows go through the form, and
 * the result holds the list values, the state of the controls and the forms opened by clicks.
 * Balances run down the rows of a group, both in the bill currency and in local currency.
 */
package kd.fi.arapcommon.report.bizpartner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ArApBizPartnerDetailFormRptTest {
    @Test
    public void carriesTheRunningBalanceNamesBizTypesAndOpensTheClickedSource() {
        JSONObject view = Scenarios.run("bizpartner-detail-report.json").getJSONObject("result");
        JSONArray rows = view.getJSONObject("values").getJSONArray("reportlistap");
        assertEquals(130, rows.getJSONObject(1).getIntValue("balance"));
        // Local balances run alongside: 130 against 910 and 100 against 700, each at a ratio of 7.
        assertEquals(910, rows.getJSONObject(1).getIntValue("localbalance"));
        // From 130 to 100, so this row lowers the balance by 30.
        assertEquals(100, rows.getJSONObject(2).getIntValue("balance"));
        assertEquals(700, rows.getJSONObject(2).getIntValue("localbalance"));
        assertEquals("Purchase payable", rows.getJSONObject(1).getString("biztype"));
        assertEquals("应付结算付款", rows.getJSONObject(2).getString("biztype"));
        // The org field's selector is limited to org 1.
        assertEquals("[1]", view.getJSONObject("controls").getJSONObject("org").getJSONObject("f7").getJSONArray("ids").toJSONString());
        JSONArray shown = view.getJSONArray("shownForms");
        // Two clicks open two forms: the finance bill by its pk, and the settlement record as a
        // list of ids.
        assertEquals(2, shown.size());
        assertEquals("ap_finapbill", shown.getJSONObject(0).getString("formId"));
        assertEquals(101, shown.getJSONObject(0).getIntValue("pkId"));
        assertEquals("ap_settlerecord", shown.getJSONObject(1).getString("billFormId"));
        assertEquals("[801]", shown.getJSONObject(1).getJSONArray("ids").toJSONString());
    }

    @Test
    public void aGroupAfterATotalRowStartsItsLocalBalanceFromZeroToo() {
        JSONObject s = Scenarios.load("bizpartner-detail-report.json");
        JSONArray input = s.getJSONObject("run").getJSONArray("rows");
        // A copy of input row 1 is appended, so a new group starts after a total row.
        input.add(input.getJSONObject(1));
        JSONArray rows = Runner.run(s).getJSONObject("result").getJSONObject("values").getJSONArray("reportlistap");
        // The appended row starts from zero: 30 and 210 are its own amounts, not added to an
        // earlier 100 and 700.
        assertEquals(30, rows.getJSONObject(4).getIntValue("balance"));
        assertEquals(210, rows.getJSONObject(4).getIntValue("localbalance"));
    }
}
