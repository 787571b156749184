/*
 * Verifies the journal check on check-journal.json with three kinds of run: a full run that
 * reports five kinds of mismatch between bills and journals, runs narrowed to one counterparty or
 * given bad parameters, and a run with payment bills added to the scenario's meta and data. check
 * edits up to two request params, and byType keys each result row by its error type so a row can
 * be looked up by type.
 */
package kd.fi.arapcommon.api;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CheckJournalApiTest {
    /**
     * Pass a null key2 to change only one param; only the result section is returned, not the
     * whole run output.
     */
    private static JSONObject check(String key, Object value, String key2, Object value2) {
        JSONObject s = Scenarios.load("check-journal.json");
        JSONObject params = s.getJSONObject("run").getJSONObject("params");
        params.put(key, value);
        if (key2 != null) {
            params.put(key2, value2);
        }
        return Runner.run(s).getJSONObject("result");
    }

    /** errorType -> "billType billNo asstactNumber" of each result row. */
    private static Map<String, String> byType(JSONObject result) {
        // A TreeMap keyed by errorType keeps one row per type, so a later row of the same type
        // replaces an earlier one; the lookups below rely on each type appearing at most once.
        Map<String, String> rows = new TreeMap<>();
        JSONArray results = result.getJSONObject("data").getJSONArray("results");
        for (int i = 0; i < results.size(); i++) {
            JSONObject r = results.getJSONObject(i);
            // String concatenation turns a missing asstactNumber into the text null, which the
            // NoSourceBill assertion expects.
            rows.put(r.getString("errorType"), r.getString("billType") + " " + r.getString("billNo") + " " + r.getString("asstactNumber"));
        }
        return rows;
    }

    @Test
    public void reportsEveryMismatchOfTheOrgsJournalsWithTheirCounterparty() {
        JSONObject result = Scenarios.run("check-journal.json").getJSONObject("result");
        assertEquals(5, result.getJSONObject("data").getIntValue("totalCount"));
        Map<String, String> rows = byType(result);
        assertEquals("ap_finapbill AP-102 S002", rows.get("NoJournal"));
        assertEquals("ap_journal 9002 S001", rows.get("RepetitiveJournals"));
        assertEquals("ap_journal 9004 null", rows.get("NoSourceBill"));
        assertEquals("ap_finapbill AP-103 S001", rows.get("DateInconsistency"));
        assertEquals("ap_finapbill AP-103 S001", rows.get("AmtInconsistency"));
        JSONArray results = result.getJSONObject("data").getJSONArray("results");
        for (int i = 0; i < results.size(); i++) {
            JSONObject r = results.getJSONObject(i);
            // Only the amount mismatch row has billAmt and journalAmt to check: 300 on the bill
            // against 250 in the journal.
            if ("AmtInconsistency".equals(r.getString("errorType"))) {
                assertEquals(300, r.getIntValue("billAmt"));
                assertEquals(250, r.getIntValue("journalAmt"));
            }
        }
    }

    @Test
    public void limitsToTheCounterpartyAndRefusesBadRequests() {
        // Narrowing to supplier S002 leaves two rows, and the NoSourceBill row that has no
        // counterparty is still one of them.
        Map<String, String> rows = byType(check("asstactNumbers", new JSONArray(java.util.Arrays.asList("S002")), "asstactType", "bd_supplier"));
        assertEquals(2, rows.size());
        assertEquals("ap_finapbill AP-102 S002", rows.get("NoJournal"));
        assertEquals("ap_journal 9004 null", rows.get("NoSourceBill"));
        // An app of AP and counterparty numbers given without asstactType both give param_error,
        // while an unknown org or supplier gives no_data.
        assertEquals("param_error", check("app", "AP", null, null).getString("errorCode"));
        assertEquals("no_data", check("orgNumbers", new JSONArray(java.util.Arrays.asList("ORG9")), null, null).getString("errorCode"));
        assertEquals("param_error", check("asstactNumbers", new JSONArray(java.util.Arrays.asList("S002")), null, null).getString("errorCode"));
        assertEquals("no_data", check("asstactNumbers", new JSONArray(java.util.Arrays.asList("S009")), "asstactType", "bd_supplier").getString("errorCode"));
    }

    @Test
    public void takesPaymentBillsByBookDateAndPaidStatus() {
        JSONObject s = Scenarios.load("check-journal.json");
        // Declares bookdate and bizdate as date fields for cas_paybill so the rows added below are
        // read with dates.
        s.getJSONObject("meta").put("cas_paybill", JSONObject.parseObject("{\"bookdate\": \"date\", \"bizdate\": \"date\"}"));
        s.getJSONObject("data").put("cas_paybill", JSONArray.parseArray("[{\"id\": 302, \"billno\": \"PB-302\", \"org\": 1, \"bizdate\": \"2025-12-28\","
            + " \"bookdate\": \"2026-01-05\", \"billstatus\": \"D\"}, {\"id\": 303, \"billno\": \"PB-303\", \"org\": 1, \"bizdate\": \"2026-01-06\", \"billstatus\": \"C\"}]"));
        JSONArray results = Runner.run(s).getJSONObject("result").getJSONObject("data").getJSONArray("results");
        StringBuilder payBills = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            if ("cas_paybill".equals(results.getJSONObject(i).getString("billType"))) {
                payBills.append(results.getJSONObject(i).getString("errorType")).append(' ').append(results.getJSONObject(i).getString("billNo"));
            }
        }
        // Only PB-302, with status D and a book date, is reported; PB-303 has status C and no book
        // date.
        assertEquals("NoJournal PB-302", payBills.toString());
    }
}
