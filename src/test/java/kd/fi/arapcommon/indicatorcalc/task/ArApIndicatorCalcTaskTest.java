package kd.fi.arapcommon.indicatorcalc.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class ArApIndicatorCalcTaskTest {
    /** Pushed values by "code org period", and the codes whose periods were cleared. */
    private static final Map<String, String> PUSHED = new HashMap<>();
    private static List<Object> cleared;

    @BeforeClass
    public static void runTask() {
        JSONObject out = Scenarios.run("indicator-calc.json");
        assertEquals("done", out.getString("result"));
        for (Object o : out.getJSONArray("calls")) {
            JSONObject call = (JSONObject) o;
            if ("indicator.pushIndicatData".equals(call.getString("call"))) {
                assertTrue(call.getBooleanValue("accepted"));
                for (Object d : call.getJSONArray("data")) {
                    JSONObject a = (JSONObject) d;
                    PUSHED.put(a.getString("indicatCode") + " " + a.getJSONObject("org").getString("orgNumber") + " " + a.getString("period"),
                        a.getString("value"));
                }
            } else if ("indicator.cleanIndicatPeriodRange".equals(call.getString("call"))) {
                cleared = new JSONArray(call.getJSONArray("codes"));
            }
        }
    }

    private static String v(String code, String org, String period) {
        return PUSHED.get(code + " " + org + " " + period);
    }

    @Test
    public void pushesCountsAndRatesPerOrgWithTheRootTotalAndClearsTheirPeriods() {
        // audited bills of March 2024: org A 2, org B 1, one booked on the root org; April and unaudited bills stay out
        assertEquals("2", v("docs_add_invoicear_m", "O100", "2024-03"));
        assertEquals("1", v("docs_add_invoicear_m", "O200", "2024-03"));
        assertEquals("4", v("docs_add_invoicear_m", "ALL", "2024-03"));
        assertNull(v("docs_add_invoicear_m", "ROOT", "2024-03"));
        // created on a later day than the business date: a rate, or a count for the sq codes (whole year)
        assertEquals("50.00", v("docs_timeliness_invoicear_m", "O100", "2024-03"));
        assertEquals("50.00", v("docs_timeliness_invoicear_m", "ALL", "2024-03"));
        assertEquals("2", v("docs_timeliness_sq_invoicear_y", "O200", "2024"));
        assertEquals("3", v("docs_timeliness_sq_invoicear_y", "ALL", "2024"));
        // bills with a source: a bill with mixed rows counts once, as having one
        assertEquals("100.00", v("docs_cr_invoicear_m", "O200", "2024-03"));
        assertEquals("50.00", v("docs_cr_invoicear_m", "ALL", "2024-03"));
        assertEquals("1", v("docs_cr_source_invoicear_m", "O200", "2024-03"));
        assertEquals("2", v("docs_cr_source_invoicear_m", "ALL", "2024-03"));
        // payment requests by settlement org and status C/D/E; reverse closings of the ar app only
        assertEquals("1", v("docs_add_payrequest_m", "O200", "2024-03"));
        assertEquals("2", v("ar_reverseclosing_m", "O100", "2024-03"));
        assertEquals("2", v("ar_reverseclosing_m", "ALL", "2024-03"));
        assertTrue(cleared.contains("docs_add_invoicear_m"));
        assertTrue(cleared.contains("ar_reverseclosing_m"));
    }

    @Test
    public void averagesDelaysInHoursAndDays() {
        // audit minus creation: org A 6h and 12h, org B 3h, root 2h
        assertEquals("9.00", v("approval_timeliness_invoicear_m", "O100", "2024-03"));
        assertEquals("5.75", v("approval_timeliness_invoicear_m", "ALL", "2024-03"));
        // creation after the business day's end, same-day bills left out
        assertEquals("1.42", v("docs_timeliness_suptime_invoicear_m", "O100", "2024-03"));
        assertEquals("0.88", v("docs_timeliness_suptime_invoicear_m", "ALL", "2024-03"));
        // invoice date minus the sales outbound found one (4 days) or two (6 days) links upstream
        assertEquals("4.00", v("sd_deliverytoinvoice_m", "O100", "2024-03"));
        assertEquals("6.00", v("sd_deliverytoinvoice_m", "O200", "2024-03"));
        assertEquals("5.00", v("sd_deliverytoinvoice_m", "ALL", "2024-03"));
    }

    @Test
    public void startPeriodFailuresAndEmptyResultsAreNotCleared() {
        // earliest start period of the finished orgs, for the first pending period only
        assertEquals("202311", v("ar_periodInformation", "O200", "2024-03"));
        assertNull(v("ar_periodInformation", "O200", "2024-04"));
        assertTrue(cleared.contains("ar_periodInformation"));
        // no ap start period: nothing pushed; a bad period fails that indicator alone; neither is cleared
        assertFalse(PUSHED.keySet().stream().anyMatch(k -> k.startsWith("ap_periodInformation") || k.startsWith("docs_cr_invoiceap_m")));
        assertFalse(cleared.contains("ap_periodInformation"));
        assertFalse(cleared.contains("docs_cr_invoiceap_m"));
    }
}
