/*
 * Runs settlements of payables against payments through several entry points and checks what each
 * writes. The entry points are a scheme, RPA, a task, a micro service, a named match service and
 * cross-tenant sync. The checks cover the records created, the settled and unsettled amounts
 * written back onto bill heads, detail rows, plan rows and payment entries, and that the records
 * add up to both sides' increases. Each updated field comes as a two-element array: index 0 holds
 * the old value, index 1 the new one. After a run the changed amounts are copied back into the
 * scenario, so a second run can show it finds nothing left to settle. The two stdconfig keys are
 * removed from ConfigCache around each test and between runs, so a value read in one run is not
 * reused by the next.
 */
package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

/**
 * Settlement of payables FAP-31 (two rows, partly settled) and FAP-32 of suppliers 601 and 602 against payments PY-41,
 * PY-42 (partly settled) of 601 and PY-43 of 602; FAP-33 is only saved.
 */
public class SettleWriteBackTest {
    /**
     * Expected output of bills(): for each changed payable, settled/unsettled of the head, then of
     * each detail row, then of its first plan row; then each payment's first entry row.
     */
    private static final String BILLS = "FAP-31 150/0 rows 100/0 50/0 plan 150/0; FAP-32 50/30 rows 50/30 plan 50/30; PY-41 100/0; PY-42 40/50; PY-43 50/0";

    @Before
    @After
    public void forgetConfig() {
        ConfigCache.remove("ap_stdconfig", "manualSettleService.appaysettle");
        ConfigCache.remove("ap_stdconfig", "schemesettle.crossgroupbatch");
    }

    @Test
    public void schemeRpaTaskAndMicroServiceSettlementWriteBackOntoTheBillsAndASecondRunAddsNothing() {
        // the settle console holds supplier 601's bills
        String[][] runs = {{"scheme", BILLS}, {"rpa", BILLS}, {"micro", BILLS}, {"task", "FAP-31 150/0 rows 100/0 50/0 plan 150/0; PY-41 100/0; PY-42 40/50"}};
        // Each entry point is checked the same way: the expected write-back, records equal to both
        // sides' increases, then a rerun on the updated data.
        for (String[] run : runs) {
            JSONObject s = scenario(run[0]);
            JSONObject changes = Runner.run(s).getJSONObject("changes");
            assertEquals(run[0], run[1], bills(changes));
            addsUp(changes);
            // Cleared before the rerun so its config is read again rather than taken from the
            // first run.
            forgetConfig();
            // Only settle and lock fields are copied, so the rerun sees the new balances with all
            // other data unchanged; it must create no ap_settlerecord.
            apply(s, changes);
            JSONObject again = Runner.run(s).getJSONObject("changes");
            assertFalse(run[0], again.containsKey("ap_settlerecord"));
            // settled rows are locked too, so a scheme taking unlocked amounts as open finds nothing to fail on
            for (String log : new String[] {"ap_settlelog", "ap_rpasettlelog"}) {
                // Depending on the entry point, a run may write neither log kind, so only logs
                // that are present are checked.
                if (again.containsKey(log)) {
                    assertEquals(run[0], "done", again.getJSONObject(log).getJSONArray("created").getJSONObject(0).getString("executestatus"));
                }
            }
        }
        // a write-back that fails (a write-off reversal needs audited bills) undoes the records it was writing
        JSONObject s = scenario("core");
        // unSettleByWriteOff goes on the third argument, and FAP-31 is put in status B. The error
        // names FAP-31 and "changes" is empty, so nothing the run wrote is kept.
        s.getJSONObject("run").getJSONArray("args").getJSONObject(2).put("unSettleByWriteOff", true);
        s.getJSONObject("data").getJSONArray("ap_finapbill").getJSONObject(0).put("billstatus", "B");
        JSONObject out = Runner.run(s);
        assertTrue(out.getString("error"), out.getString("error").contains("FAP-31"));
        assertEquals("{}", out.getJSONObject("changes").toJSONString());
    }

    @Test
    public void billsOfDifferentSuppliersNeverSettleTogetherInASharedBatch() {
        // FAP-31 settles in two records, 70 from PY-41, then 50 split as PY-41 30 and PY-42 20,
        // while FAP-32 settles only with PY-43 of its own supplier.
        String records = "FAP-31 70: PY-41 70; FAP-31 50: PY-41 30, PY-42 20; FAP-32 50: PY-43 50";
        assertEquals(records, records(Runner.run(scenario("scheme")).getJSONObject("changes")));
        JSONObject s = scenario("scheme");
        // With crossgroupbatch set to false, the records are exactly those of the default run.
        s.getJSONObject("data").put("ap_stdconfig", JSONArray.parseArray("[{\"id\": 1, \"key\": \"schemesettle.crossgroupbatch\", \"value\": \"false\"}]"));
        assertEquals(records, records(Runner.run(s).getJSONObject("changes")));
    }

    @Test
    public void aNamedMatchServicePairsTheRows() {
        // each row of FAP-31 takes only the payment of its own core bill row
        JSONObject changes = Runner.run(scenario("core")).getJSONObject("changes");
        // Unlike the scheme run, where the second FAP-31 record took PY-41 30 and PY-42 20, the
        // named service gives it PY-42 50 alone.
        assertEquals("FAP-31 70: PY-41 70; FAP-31 50: PY-42 50", records(changes));
        addsUp(changes);
        // the cross-tenant settle sync pairs the synced rows by their source settle records (7: row 311 with PY-42)
        JSONObject out = Runner.run(scenario("ct"));
        // Besides writing records, the sync answers with a status of true.
        assertEquals(true, out.getJSONObject("result").getBoolean("status"));
        changes = out.getJSONObject("changes");
        assertEquals("FAP-31 20: PY-42 20; FAP-31 30: PY-41 30", records(changes));
        JSONArray created = changes.getJSONObject("ap_settlerecord").getJSONArray("created");
        // Each created record keeps the main row it settles and the source settle record it was
        // synced from.
        assertEquals("311 7, 312 8", created.getJSONObject(0).getString("mainbillentryid") + " " + created.getJSONObject(0).getString("srcsettlerecordid")
                + ", " + created.getJSONObject(1).getString("mainbillentryid") + " " + created.getJSONObject(1).getString("srcsettlerecordid"));
        addsUp(changes);
        // two synced records of one row: each settles its own payment and keeps its own source id
        JSONObject s = scenario("ct");
        // Points the second sync parameter at row 311 as well; the two records still stay apart
        // and keep source ids 7 and 8.
        s.getJSONObject("run").getJSONObject("params").getJSONArray("settleParamList").getJSONObject(1).put("syncSysBillEntryId", 311);
        changes = Runner.run(s).getJSONObject("changes");
        assertEquals("FAP-31 20: PY-42 20; FAP-31 30: PY-41 30", records(changes));
        created = changes.getJSONObject("ap_settlerecord").getJSONArray("created");
        assertEquals("7 8", created.getJSONObject(0).getString("srcsettlerecordid") + " " + created.getJSONObject(1).getString("srcsettlerecordid"));
    }

    @Test
    public void theSettleMicroServiceReportsTheRecordsItsSettleServiceComputed() {
        // The micro service's answer lists one detail per record; settled_count 3 matches the
        // three records of the scheme run.
        JSONObject result = Runner.run(scenario("micro")).getJSONObject("result");
        StringBuilder out = new StringBuilder();
        for (Object d : result.getJSONArray("settle_details")) {
            JSONObject detail = (JSONObject) d;
            out.append(out.length() == 0 ? "" : "; ").append(detail.getString("main_bill_no")).append(' ').append(detail.getString("total_settle_amt")).append(':');
            for (Object e : detail.getJSONArray("entries")) {
                out.append(' ').append(((JSONObject) e).getString("asst_bill_no")).append(' ').append(((JSONObject) e).getString("settle_amt"));
            }
        }
        assertEquals("3 FAP-31 70: PY-41 70; FAP-31 50: PY-41 30 PY-42 20; FAP-32 50: PY-43 50", result.getString("settled_count") + " " + out);
    }

    /**
     * "scheme" keeps the scenario's default run; any other name takes the run stored under that
     * key in "runs".
     */
    private static JSONObject scenario(String run) {
        JSONObject s = Scenarios.load("settle-write-back.json");
        if (!"scheme".equals(run)) {
            s.put("run", s.getJSONObject("runs").get(run));
        }
        return s;
    }

    /** The records' amounts are the main bills' and the payments' newly settled amounts. */
    private static void addsUp(JSONObject changes) {
        // Sums the new records' totals, e.g. 70 + 50 + 50 = 170 in the scheme run.
        BigDecimal records = BigDecimal.ZERO;
        for (Object r : changes.getJSONObject("ap_settlerecord").getJSONArray("created")) {
            records = records.add(((JSONObject) r).getBigDecimal("totalsettleamt"));
        }
        BigDecimal mains = BigDecimal.ZERO;
        for (Object b : changes.getJSONObject("ap_finapbill").getJSONArray("updated")) {
            JSONArray settled = ((JSONObject) b).getJSONArray("settleamount");
            // Each bill's increase is its new settleamount minus its old one.
            mains = mains.add(settled.getBigDecimal(1).subtract(settled.getBigDecimal(0)));
        }
        BigDecimal payments = BigDecimal.ZERO;
        for (Object b : changes.getJSONObject("cas_paybill").getJSONArray("updated")) {
            JSONArray entry = ((JSONObject) b).getJSONArray("entry");
            // A payment's increase is e_settledamt of the first row of its new entry (index 1)
            // minus that of its old entry (index 0).
            payments = payments.add(entry.getJSONArray(1).getJSONObject(0).getBigDecimal("e_settledamt").subtract(entry.getJSONArray(0).getJSONObject(0).getBigDecimal("e_settledamt")));
        }
        // compareTo ignores scale, so 170 and 170.00 count as equal.
        assertEquals(0, records.compareTo(mains));
        assertEquals(0, records.compareTo(payments));
    }

    /** Each changed bill: settled/unsettled of its head, detail rows and plan rows (payments: of their entry). */
    private static String bills(JSONObject changes) {
        StringBuilder out = new StringBuilder();
        for (Object o : changes.getJSONObject("ap_finapbill").getJSONArray("updated")) {
            JSONObject bill = (JSONObject) o;
            // The bill is named by FAP- followed by its id.
            out.append(out.length() == 0 ? "" : "; ").append("FAP-").append(bill.getString("id")).append(' ')
                .append(amounts(bill.getJSONArray("settleamount").getBigDecimal(1), bill.getJSONArray("unsettleamount").getBigDecimal(1))).append(" rows");
            // Prints only the new values of the detail rows, in their stored order.
            for (Object r : bill.getJSONArray("detailentry").getJSONArray(1)) {
                out.append(' ').append(amounts(((JSONObject) r).getBigDecimal("settledamt"), ((JSONObject) r).getBigDecimal("unsettleamt")));
            }
            JSONObject plan = bill.getJSONArray("planentity").getJSONArray(1).getJSONObject(0);
            out.append(" plan ").append(amounts(plan.getBigDecimal("plansettledamt"), plan.getBigDecimal("unplansettleamt")));
        }
        for (Object o : changes.getJSONObject("cas_paybill").getJSONArray("updated")) {
            // Payments are printed after all payables, each by the first row of its new entry.
            JSONObject entry = ((JSONObject) o).getJSONArray("entry").getJSONArray(1).getJSONObject(0);
            out.append("; PY-").append(((JSONObject) o).getString("id")).append(' ').append(amounts(entry.getBigDecimal("e_settledamt"), entry.getBigDecimal("e_unsettledamt")));
        }
        return out.toString();
    }

    private static String amounts(BigDecimal settled, BigDecimal unsettled) {
        // stripTrailingZeros with toPlainString prints 150.00 as 150, never as 1.5E+2.
        return settled.stripTrailingZeros().toPlainString() + "/" + unsettled.stripTrailingZeros().toPlainString();
    }

    /** Puts the changed settled and unsettled amounts into the scenario's bills, for a second run on them. */
    private static void apply(JSONObject scenario, JSONObject changes) {
        for (String entity : new String[] {"ap_finapbill", "cas_paybill"}) {
            for (Object o : changes.getJSONObject(entity).getJSONArray("updated")) {
                JSONObject change = (JSONObject) o;
                for (Object b : scenario.getJSONObject("data").getJSONArray(entity)) {
                    // Ids are compared as strings, so a numeric id in the scenario matches the
                    // same id in "changes".
                    if (((JSONObject) b).getString("id").equals(change.getString("id"))) {
                        applyRow((JSONObject) b, change);
                    }
                }
            }
        }
    }

    private static void applyRow(JSONObject bill, JSONObject change) {
        for (String key : change.keySet()) {
            // For an array-valued change the new element is taken; it is a row list for entries
            // and a single value for head fields.
            Object value = change.get(key) instanceof JSONArray ? change.getJSONArray(key).get(1) : null;
            if (value instanceof JSONArray) {
                for (Object newRow : (JSONArray) value) {
                    for (Object r : bill.getJSONArray(key)) {
                        // Rows are matched by id; a field named with settle or lock takes the new
                        // value, and every other field keeps the scenario's own.
                        if (((JSONObject) r).getString("id").equals(((JSONObject) newRow).getString("id"))) {
                            ((JSONObject) newRow).forEach((k, v) -> ((JSONObject) r).put(k, k.contains("settle") || k.contains("lock") ? v : ((JSONObject) r).get(k)));
                        }
                    }
                }
            } else if (key.contains("settle") || key.contains("lock")) {
                bill.put(key, value);
            }
        }
    }

    private static String records(JSONObject changes) {
        StringBuilder out = new StringBuilder();
        for (Object r : changes.getJSONObject("ap_settlerecord").getJSONArray("created")) {
            JSONObject record = (JSONObject) r;
            out.append(out.length() == 0 ? "" : "; ").append(record.getString("billno")).append(' ').append(record.getString("totalsettleamt")).append(':');
            for (Object e : record.getJSONArray("entry")) {
                // A trailing colon means no entry has been written yet, so the first entry gets a
                // space and later ones a comma.
                out.append(out.charAt(out.length() - 1) == ':' ? " " : ", ").append(((JSONObject) e).getString("billnum")).append(' ').append(((JSONObject) e).getString("settleamt"));
            }
        }
        return out.toString();
    }
}
