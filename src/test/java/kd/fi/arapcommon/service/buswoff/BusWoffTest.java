/*
 * Drives each business write-off service through a host scenario and checks the write-off bills it
 * creates and what it writes back onto estimated and finance rows. Each scenario's run holds two
 * calls, the write-off and then its undo; woffOnly drops the second to look at the write-off
 * alone, while Scenarios.run keeps both. Other tests load a scenario and edit its data, meta or
 * run before Runner.run. The output holds "changes" per entity, with created and updated bills
 * whose updated fields and entry lists are before/after pairs, and a "result" array with one entry
 * per call.
 */
package kd.fi.arapcommon.service.buswoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** Each write-off kind on its scenario: the write-off alone (records, write-back), then with the undo that follows it. */
public class BusWoffTest {

    @Test
    public void sameSourceWritesOffTheEstimatedRowsOfTheFinanceRowsSourceRow() {
        // Each record reads quantity, amount and finance amount, all negative: 4 units at the
        // estimate's 100 give -400, and at FIN-2's 110 give -440.
        JSONObject out = woffOnly("bus-woff-same-source.json");
        // FIN-1's row without a source row is skipped; FIN-2 invoices 4 of 8 at 110 against the estimate's 100
        assertEquals(Arrays.asList("EST-1-FIN-1:2101,-10,-1000,-1000", "EST-1-FIN-2:2102,-4,-400,-440"), records(out, "ap_busbill"));
        // Of row 2102's 8 units FIN-2 takes 4, so 8 − 4 = 4 remain not written off.
        assertEquals("4", value(out, "ap_busbill", 2001, "entry", 2102, "e_unwoffqty"));
        assertEquals("452", value(out, "ap_busbill", 2001, "entry", 2102, "e_unwoffamt"));
        // The invoiced amount without tax follows the finance price, 4 × 110 = 440, the same
        // figure as the record's finance amount.
        assertEquals("440", value(out, "ap_busbill", 2001, "entry", 2102, "e_invoicednotaxamt"));
        // FIN-1's row 1101 is credited with the full 1000 it wrote off on row 2101.
        assertEquals("1000", value(out, "ap_finapbill", 1001, "detailentry", 1101, "verifyamount"));
        // FIN-1's other row 1102 verifies no quantity.
        assertEquals("0", value(out, "ap_finapbill", 1001, "detailentry", 1102, "verifyquantity"));
        // undoing FIN-2 deletes its write-off bill and gives back the 4 on EST-1's row
        out = Scenarios.run("bus-woff-same-source.json");
        // Result entry 1 belongs to the undo call, and its woffBillIds name the one write-off bill
        // removed.
        assertEquals("[1000003]", out.getJSONArray("result").getJSONObject(1).getString("woffBillIds"));
        // 4 left plus the 4 given back bring row 2102 back to its 8.
        assertEquals("8", value(out, "ap_busbill", 2001, "entry", 2102, "e_unwoffqty"));
        assertEquals("0", value(out, "ap_busbill", 2001, "entry", 2102, "e_invoicedqty"));
        // FIN-2 is as it was: of the finance bills only FIN-1 shows a change
        assertEquals("[1001]", out.getJSONObject("changes").getJSONObject("ap_finapbill").getJSONArray("updated").stream()
                .map(b -> ((JSONObject) b).getString("id")).collect(java.util.stream.Collectors.toList()).toString());
        // Row 2101 stays at 0 because only FIN-2's write-off is undone, so FIN-1's 10 units remain
        // written off.
        assertEquals("0", value(out, "ap_busbill", 2001, "entry", 2101, "e_unwoffqty"));
    }

    @Test
    public void matchPairsRowsOfTheSameMatchFieldsByAmountAndZeroAmountRowsByQuantity() {
        // In the expected list EST-1's zero-amount row 2102 is paired with AP-1 by quantity alone,
        // so its record carries -1 with zero amounts.
        JSONObject out = woffOnly("bus-woff-match.json");
        // AP-2's organization is set to another option: skipped. AP-1's 1000 takes EST-1's 600 and 400 of EST-2's 800
        assertEquals(Arrays.asList("EST-1-AP-1:2101,-6,-600,-600", "EST-1-AP-1:2102,-1,0,0", "EST-2-AP-1:2201,-4,-400,-400"),
                records(out, "ap_busbill"));
        assertEquals("452", value(out, "ap_busbill", 2002, "entry", 2201, "e_unwoffamt"));
        // The write-off call's result lists the finance bills it wrote off, here AP-1 alone.
        assertEquals("[1001]", out.getJSONArray("result").getJSONObject(0).getString("finBillIds"));
        // With the undo, both write-off bills go, one for each estimated bill.
        out = Scenarios.run("bus-woff-match.json");
        assertEquals("[1000004,1000001]", out.getJSONArray("result").getJSONObject(1).getString("woffBillIds"));
        // EST-2's row 2201 gets back the 4 units AP-1 took and returns to 8.
        assertEquals("8", value(out, "ap_busbill", 2002, "entry", 2201, "e_unwoffqty"));
        // the finance bill is as it was
        assertNull(out.getJSONObject("changes").get("ap_finapbill"));
    }

    @Test
    public void coreBillWritesOffTheEstimatedRowsOfTheSameCoreRowCounterpartyAndOrganization() {
        JSONObject out = woffOnly("bus-woff-core-bill.json");
        // AR-2 is of another customer, AR-3's organization writes off by group: neither is written off
        assertEquals(Arrays.asList("EST-1-AR-1:2101,-4,-400,-440", "EST-2-AR-1:2201,-2,-200,-220"), records(out, "ar_busbill"));
        assertEquals("339", value(out, "ar_busbill", 2002, "entry", 2201, "e_unwoffamt"));
        // AR-1's row 1101 is credited with 4 units from EST-1 plus 2 from EST-2, 6 in all.
        assertEquals("6", value(out, "ar_finarbill", 1001, "entry", 1101, "e_verifiedqty"));
        out = Scenarios.run("bus-woff-core-bill.json");
        // The undo gives EST-2's row 2201 its 2 units back, so it ends at 5.
        assertEquals("5", value(out, "ar_busbill", 2002, "entry", 2201, "e_unwoffqty"));
        // AR-1 ends as it began, so no receivable appears among the changes.
        assertNull(out.getJSONObject("changes").get("ar_finarbill"));
    }

    @Test
    public void groupWritesOffOnlyRowsOfTheSameGroupNumberAndSequence() {
        JSONObject out = woffOnly("bus-woff-group.json");
        // AP-1's second row has no group and EST-2 none either: neither is written off
        assertEquals(Arrays.asList("EST-1-AP-1:2101,-5,-500,-500", "EST-1-AP-2:2102,-3,-300,-330"), records(out, "ap_busbill"));
        // After the undo, the 3 units AP-2 took return to row 2102, which ends at 4, while row
        // 2101 stays fully written off by AP-1's 5.
        out = Scenarios.run("bus-woff-group.json");
        assertEquals("4", value(out, "ap_busbill", 2001, "entry", 2102, "e_unwoffqty"));
        assertEquals("0", value(out, "ap_busbill", 2001, "entry", 2101, "e_unwoffqty"));
    }

    @Test
    public void receivableGroupWriteOffTakesTheOrgsOfTheReceivableGroupOption() {
        JSONObject s = Scenarios.load("bus-woff-core-bill.json");
        // org 200 writes off receivables by group: AR-3's row and EST-3's share group G1, sequence 1
        JSONObject data = s.getJSONObject("data");
        // Index 2 of ar_finarbill and of ar_busbill holds AR-3 and EST-3, and the group service
        // can pair their first rows only once both carry the same group number and sequence.
        for (String bill : new String[] {"ar_finarbill", "ar_busbill"}) {
            JSONObject row = data.getJSONArray(bill).getJSONObject(2).getJSONArray("entry").getJSONObject(0);
            row.put("groupnumber", "G1");
            row.put("groupseq", "1");
        }
        // Only the run's class changes, to the receivable group service; the data and the
        // write-off call stay as the scenario has them.
        s.getJSONObject("run").put("class", BusGroupWoffFromFinar.class.getName());
        // Drops the undo so the created bills show the write-off alone.
        s.getJSONObject("run").getJSONArray("calls").remove(1);
        // Only the G1 pair writes off, taking one unit at 100.
        assertEquals(Arrays.asList("EST-3-AR-3:2301,-1,-100,-100"), records(Runner.run(s), "ar_busbill"));
    }

    @Test
    public void zeroAmountRowsOfOppositeQuantitiesWriteNothingOff() {
        JSONObject s = Scenarios.load("bus-woff-match.json");
        // EST-1's second row 2102 is the zero-amount row the match test pairs by quantity; setting
        // both its quantity and its quantity not written off to -1 gives it the opposite sign of
        // the finance row.
        JSONObject row = s.getJSONObject("data").getJSONArray("ap_busbill").getJSONObject(0).getJSONArray("entry").getJSONObject(1);
        row.fluentPut("e_quantity", -1).put("e_unwoffqty", -1);
        s.getJSONObject("run").getJSONArray("calls").remove(1);
        // The expected list is the match test's without the 2102 record, so the -1 row is left
        // unpaired while the amount pairs stay the same.
        assertEquals(Arrays.asList("EST-1-AP-1:2101,-6,-600,-600", "EST-2-AP-1:2201,-4,-400,-400"), records(Runner.run(s), "ap_busbill"));
    }

    @Test
    public void aCustomerOnAPayableMatchesTheEstimatesOfItsLatestVersion() {
        JSONObject s = Scenarios.load("bus-woff-match.json");
        // customer 70 was changed into its newer version 71, which the estimated bills carry
        for (String entity : new String[] {"ap_finapbill", "ap_busbill"}) {
            // Making asstact a bd_customer reference on both bill kinds sends the counterparty
            // lookup to the customer data added below.
            s.getJSONObject("meta").getJSONObject(entity).put("asstact", "ref:bd_customer");
            // Payables carry customer 70 and estimated bills carry 71.
            for (Object bill : s.getJSONObject("data").getJSONArray(entity)) {
                ((JSONObject) bill).fluentPut("asstacttype", "bd_customer").put("asstact", "ap_busbill".equals(entity) ? 71 : 70);
            }
        }
        // Both versions share masterid 70, and the expected records equal the plain match test's,
        // so 70 on AP-1 finds the estimates that carry 71.
        s.getJSONObject("data").put("bd_customer", JSONArray.parse("[{\"id\": 70, \"masterid\": 70}, {\"id\": 71, \"masterid\": 70}]"));
        s.getJSONObject("run").getJSONArray("calls").remove(1);
        assertEquals(Arrays.asList("EST-1-AP-1:2101,-6,-600,-600", "EST-1-AP-1:2102,-1,0,0", "EST-2-AP-1:2201,-4,-400,-400"),
                records(Runner.run(s), "ap_busbill"));
    }

    @Test
    public void undoingGivesEachFinanceRowBackWhatItWroteOff() {
        // by quantity FIN-F's 12 take EST-2's 5 and EST-1's 7, its 3 take 3 of EST-2's 8: EST-2's write-off bill holds both rows' records
        assertEquals(Arrays.asList("EST-2-FIN-F:2201,-5,-500,-500", "EST-2-FIN-F:2202,-3,-300,-330", "EST-1-FIN-F:2101,-7,-700,-700"),
                records(woffOnly("bus-woff-match-rows.json"), "ap_busbill"));
        // With the undo, two write-off bills go: EST-2's, which holds both rows' records, and
        // EST-1's.
        JSONObject out = Scenarios.run("bus-woff-match-rows.json");
        assertEquals(2, out.getJSONArray("result").getJSONObject(1).getJSONArray("woffBillIds").size());
        // FIN-F's rows are as they were (written off 0 / 0)
        assertNull(out.getJSONObject("changes").get("ap_finapbill"));
    }

    @Test
    public void financeBillsWithWriteOffBillsAreNotWrittenOffAgain() {
        JSONObject s = Scenarios.load("bus-woff-same-source.json");
        JSONArray calls = s.getJSONObject("run").getJSONArray("calls");
        // Putting the write-off call in the undo's place runs the same write-off twice on the same
        // data.
        calls.set(1, calls.getJSONObject(0));
        // The second pass finds the finance bills already written off, so it makes no write-off
        // bill and names no finance bill.
        JSONObject again = Runner.run(s).getJSONArray("result").getJSONObject(1);
        assertEquals("[]", again.getString("woffBillIds"));
        assertEquals("[]", again.getString("finBillIds"));
    }

    /**
     * Loads the named scenario and removes call 1, the undo, so the returned changes show the
     * write-off on its own.
     */
    private static JSONObject woffOnly(String name) {
        JSONObject s = Scenarios.load(name);
        JSONArray calls = s.getJSONObject("run").getJSONArray("calls");
        calls.remove(1);
        return Runner.run(s);
    }

    /** The write-off bills made: billno:source row,quantity,amount,finance amount. */
    private static List<String> records(JSONObject out, String entity) {
        List<String> records = new ArrayList<>();
        // Order follows the created bills and then their rows, so each expected list also fixes
        // that order.
        for (Object o : out.getJSONObject("changes").getJSONObject(entity).getJSONArray("created")) {
            JSONObject bill = (JSONObject) o;
            for (Object e : bill.getJSONArray("entry")) {
                JSONObject row = (JSONObject) e;
                records.add(bill.getString("billno") + ":" + row.getLong("e_srcentryid") + "," + plain(row.getBigDecimal("e_quantity"))
                        + "," + plain(row.getBigDecimal("e_amount")) + "," + plain(row.getBigDecimal("e_invoicednotaxamt")));
            }
        }
        return records;
    }

    /** A row's value after the run, as its bill was updated. */
    private static String value(JSONObject out, String entity, long billId, String entry, long rowId, String field) {
        // Only updated bills are searched, and index 1 of an entry's before/after pair holds the
        // rows as they stand after the run.
        for (Object o : out.getJSONObject("changes").getJSONObject(entity).getJSONArray("updated")) {
            JSONObject bill = (JSONObject) o;
            if (bill.getLongValue("id") == billId) {
                for (Object r : bill.getJSONArray(entry).getJSONArray(1)) {
                    JSONObject row = (JSONObject) r;
                    if (row.getLongValue("id") == rowId) {
                        return plain(row.getBigDecimal(field));
                    }
                }
            }
        }
        // Reached when no updated bill has both the requested id and the requested row.
        throw new AssertionError(entity + " " + billId + " not updated");
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros turns 400 into 4E+2, and toPlainString prints it as "400" again,
        // while 452.00 prints as "452"; null passes through unchanged.
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }
}
