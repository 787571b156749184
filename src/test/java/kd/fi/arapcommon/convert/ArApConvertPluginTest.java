/*
 * Checks the convert plugin that completes bills after a conversion rule runs, using each source
 * org's init record: ar_init for fin_baddebt to receivables, ap_init for fin_ap to payables. It
 * fills the exchange rate table, the source bill type and a default bizdate when no mapping sets
 * one. It forces rate 1 for own currency and refuses a foreign bill with no rate. Bills without an
 * org are left as converted.
 */
package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ArApConvertPluginTest {
    @Test
    public void completesConvertedBillsOfOrgsFromTheirInitSettings() {
        JSONArray targets = Scenarios.run("arap-convert.json").getJSONObject("result").getJSONArray("targets");
        // foreign currency with a rate: exchange rate table from ar_init, source type, bad-debt date for the unmapped bizdate
        JSONObject first = targets.getJSONObject(0);
        assertEquals(9, first.getIntValue("exratetable"));
        assertEquals("ar_finarbill", first.getString("sourcebilltype"));
        assertEquals("2024-03-31", first.getString("bizdate"));
        assertEquals(0, first.getBigDecimal("exchangerate").compareTo(new java.math.BigDecimal("7.1")));
        // own currency: rate 1 whatever was converted; its org has no init record
        assertEquals(1, targets.getJSONObject(1).getIntValue("exchangerate"));
        assertNull(targets.getJSONObject(1).get("exratetable"));
        // no org: left as converted
        JSONObject third = targets.getJSONObject(2);
        assertNull(third.get("bizdate"));
        assertEquals("", third.get("sourcebilltype"));
        // The third target keeps its converted values: no bizdate, an empty source type and rate
        // 0.
        assertEquals(0, third.getIntValue("exchangerate"));
    }

    @Test
    public void refusesAForeignBillWithoutRateKeepsAMappedBizdateAndTakesApInitForPayables() {
        JSONObject noRate = Scenarios.load("arap-convert.json");
        // A zero rate on the foreign-currency source makes the conversion fail with an error
        // naming fin_baddebt.
        noRate.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).put("exchangerate", 0);
        assertTrue(Runner.run(noRate).getString("error").contains("fin_baddebt生成的单据没有汇率"));

        JSONObject mapped = Scenarios.load("arap-convert.json");
        // Mapping bizdate to bizdate keeps the source date instead of the plugin's default.
        mapped.getJSONObject("settings").getJSONObject("rules").getJSONObject("fin_baddebt").put("fields", new JSONObject()
            .fluentPut("bizdate", "bizdate"));
        assertTrue(targets(Runner.run(mapped)).getJSONObject(0).getString("bizdate").startsWith("2024-01-05"));
        // a formula map: an empty formula assigns nothing, a formula does
        JSONObject formula = JSONObject.parseObject("{\"type\": \"Formula\", \"formula\": \"\"}");
        mapped.getJSONObject("settings").getJSONObject("rules").getJSONObject("fin_baddebt").getJSONObject("fields").put("bizdate", formula);
        // With an empty formula the field counts as unmapped, so the default bizdate is filled.
        assertEquals("2024-03-31", targets(Runner.run(mapped)).getJSONObject(0).getString("bizdate"));
        formula.put("formula", "bizdate");
        assertTrue(targets(Runner.run(mapped)).getJSONObject(0).getString("bizdate").startsWith("2024-01-05"));

        JSONObject payable = Scenarios.load("arap-convert.json");
        // Switching to the fin_ap rule with an ap_finapbill target makes the table come from
        // ap_init, giving 8 instead of 9.
        payable.getJSONObject("run").fluentPut("rule", "fin_ap").put("target", "ap_finapbill");
        assertEquals(8, targets(Runner.run(payable)).getJSONObject(0).getIntValue("exratetable"));
    }

    private static JSONArray targets(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("targets");
    }
}
