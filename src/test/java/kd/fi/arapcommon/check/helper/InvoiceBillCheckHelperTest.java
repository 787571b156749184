/*
 * Runs the invoice amount checks over "invoice-bill-check.json". Each row's related amount must
 * follow the price-tax total's direction without exceeding it, and unrelated plus related must
 * equal that total. The head's unrelated amount must equal the row sum unless the invoice's type
 * counts as overseas. The untouched fixture passes with no changes.
 */
package kd.fi.arapcommon.check.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class InvoiceBillCheckHelperTest {
    private static final String ERROR = "kd.fi.arapcommon.exception.AmountCheckExecption: ";

    @Test
    public void passesInvoicesWhoseRowsAddUpAndOverseasHeads() {
        // INV-002 is of an overseas type: its head need not be the sum of its rows
        JSONObject out = Scenarios.run("invoice-bill-check.json");
        assertNull(out.getString("error"));
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void refusesOpposedOrUnbalancedRowsAndOtherHeadsOffTheirRows() {
        JSONObject s = Scenarios.load("invoice-bill-check.json");
        // A related amount of -10 runs opposite to the row's price-tax total, so the direction
        // check fires first.
        row(s, 0, 1).fluentPut("e_relatedamt", -10).put("e_unrelatedamt", 60);
        assertEquals(ERROR + "“INV-001”明细第2行反写异常，“关联金额”与“价税合计”方向不一致或超过“价税合计”，操作失败。", Runner.run(s).getString("error"));

        s = Scenarios.load("invoice-bill-check.json");
        row(s, 1, 0).put("e_relatedamt", 5);
        // Rows are numbered from one in the message, so index 0 is reported as row 1.
        assertEquals(ERROR + "“INV-002”明细第1行反写异常，未关联金额+关联金额≠价税合计，操作失败。", Runner.run(s).getString("error"));

        s = Scenarios.load("invoice-bill-check.json");
        // Renumbering the second invoice type makes INV-002 no longer overseas, so its head is
        // compared with its rows and fails.
        s.getJSONObject("data").getJSONArray("bd_invoicetype").getJSONObject(1).put("number", "VAT2");
        assertEquals(ERROR + "“INV-002”：反写异常，明细“未关联金额”汇总不等于表头“未关联金额”，操作失败。", Runner.run(s).getString("error"));
    }

    private static JSONObject row(JSONObject s, int bill, int i) {
        return s.getJSONObject("data").getJSONArray("ap_invoice").getJSONObject(bill).getJSONArray("entry").getJSONObject(i);
    }
}
