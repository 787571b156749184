/*
 * Runs the RPA settle scheme from rpa-scheme-settle.json and checks the settle records and the run
 * log it creates. records() turns created ap_settlerecord rows into "bill amount: payment amount,
 * ..." text. The log is read from ap_rpasettlelog. Variants change one thing each: the scheme's
 * match rule, or one ap_stdconfig key (after-match grouping, batch size, cross-group batching), or
 * the scenario's code rules. forgetConfig() runs before and after every test because those keys
 * are cached across runs. Within one test it is called again whenever the stored config changes
 * between two runs.
 */
package kd.fi.arapcommon.service.rpascheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class RPASchemeSettleServiceTest {
    /** The system config is cached across runs; these tests set these keys. */
    @Before
    @After
    public void forgetConfig() {
        // Clearing on both sides keeps a key set by one test from reaching the next, whatever
        // order the tests run in.
        ConfigCache.remove("ap_stdconfig", "rpasettle.aftermatch");
        ConfigCache.remove("ap_stdconfig", "rpasettle.batchsize");
        ConfigCache.remove("ap_stdconfig", "rpasettle.crossgroupbatch");
    }

    /**
     * Compares the payable's detail core bill number with the payment entry's core bill number,
     * both split on "," before comparing.
     */
    private static final String MATCH_CORE_BILL = "[{\"mainfield\": \"detailentry.corebillno\", \"asstfield\": \"entry.e_corebillno\","
        + " \"matchrelation\": \"1\", \"splitsign\": \",\"}]";

    @Test
    public void settlesAuditedPayablesAgainstPaymentsOfTheSameSupplierAndLogsTheRun() {
        JSONObject changes = Scenarios.run("rpa-scheme-settle.json").getJSONObject("changes");
        // AP-2's supplier has no payment and AP-3 is not audited
        assertEquals("AP-1 100: PAY-1 70, PAY-3 30", records(changes));
        JSONObject log = changes.getJSONObject("ap_rpasettlelog").getJSONArray("created").getJSONObject(0);
        // The log counts main bills and their entries, payments and their entries, records written
        // and the main side's settled amount, here 2/2, 3/3, 1 and 100.
        assertEquals("done 2/2 bills, 3/3 payments, 1 record 100", log.getString("executestatus") + " " + log.getString("maincount") + "/"
            + log.getString("mainentrycount") + " bills, " + log.getString("asstcount") + "/" + log.getString("asstentrycount") + " payments, "
            + log.getString("settlerecordcount") + " record " + log.getString("mainsettleamt"));
        // The settle record points back to its log through settlelogentryid, which must equal the
        // log's id.
        assertEquals(log.getLong("id"), changes.getJSONObject("ap_settlerecord").getJSONArray("created").getJSONObject(0).getLong("settlelogentryid"));
    }

    @Test
    public void matchFieldsSplitBySignKeepOnlyPaymentsSharingAPart() {
        // AP-1's core bills "PO-1,PO-2" share PO-2 with PAY-1 only; grouped at load time or compared per batch
        JSONObject s = Scenarios.load("rpa-scheme-settle.json");
        rule(s).put("matchfieldinfo", MATCH_CORE_BILL);
        assertEquals("AP-1 70: PAY-1 70", records(Runner.run(s).getJSONObject("changes")));
        // Turns on rpasettle.aftermatch; forgetConfig() is needed here because the cache still
        // holds the value read by the first run.
        s.getJSONObject("data").put("ap_stdconfig", JSON.parseArray("[{\"id\": 1, \"key\": \"rpasettle.aftermatch\", \"value\": \"true\"}]"));
        forgetConfig();
        assertEquals("AP-1 70: PAY-1 70", records(Runner.run(s).getJSONObject("changes")));
    }

    @Test
    public void aGroupWithMorePaymentsThanTheBatchSizeSettlesEveryPaymentSlice() {
        // supplier 501's group holds AP-1 and two payments; a batch of one takes them a payment at a time
        JSONObject s = Scenarios.load("rpa-scheme-settle.json");
        // With a batch size of 1 the group is settled one payment at a time, so AP-1 gets two
        // records: 70 against PAY-1, then 30 against PAY-3.
        s.getJSONObject("data").put("ap_stdconfig", JSON.parseArray("[{\"id\": 1, \"key\": \"rpasettle.batchsize\", \"value\": \"1\"}]"));
        assertEquals("AP-1 70: PAY-1 70; AP-1 30: PAY-3 30", records(Runner.run(s).getJSONObject("changes")));
    }

    @Test
    public void aGroupSettledOnItsOwnIsLoggedOnce() {
        JSONObject s = Scenarios.load("rpa-scheme-settle.json");
        // With cross-group batching off, the result is still one record of 100, and the log shows
        // 100 settled on each side.
        s.getJSONObject("data").put("ap_stdconfig", JSON.parseArray("[{\"id\": 1, \"key\": \"rpasettle.crossgroupbatch\", \"value\": \"false\"}]"));
        JSONObject changes = Runner.run(s).getJSONObject("changes");
        assertEquals("AP-1 100: PAY-1 70, PAY-3 30", records(changes));
        JSONObject log = changes.getJSONObject("ap_rpasettlelog").getJSONArray("created").getJSONObject(0);
        assertEquals("1 record 100/100", log.getString("settlerecordcount") + " record " + log.getString("mainsettleamt") + "/" + log.getString("asstsettleamt"));
    }

    @Test
    public void aFailedBatchIsUndoneAndTheLogKeepsTheError() {
        JSONObject s = Scenarios.load("rpa-scheme-settle.json");
        // Without code rules no record number can be made, so the batch is undone and no record
        // remains. The log is still created, marked failed and carrying the code-rule error in
        // exceptioninfo.
        s.getJSONObject("settings").remove("codeRules");
        JSONObject changes = Runner.run(s).getJSONObject("changes");
        assertEquals("", records(changes));
        JSONObject log = changes.getJSONObject("ap_rpasettlelog").getJSONArray("created").getJSONObject(0);
        assertEquals("failed", log.getString("executestatus"));
        assertTrue(log.getString("exceptioninfo"), log.getString("exceptioninfo").contains("结算记录没有启用的编码规则。"));
    }

    private static JSONObject rule(JSONObject scenario) {
        // The first rule entry of the first scheme, edited in place in the loaded scenario.
        return scenario.getJSONObject("data").getJSONArray("ap_rpasettlescheme").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0);
    }

    /** Each record: main bill, settled amount, and the payments and amounts settled against it. */
    static String records(JSONObject changes) {
        // When no ap_settlerecord was created the result is "", which the failure test relies on.
        List<String> out = new ArrayList<>();
        JSONObject records = changes.getJSONObject("ap_settlerecord");
        for (Object r : records == null ? new JSONArray() : records.getJSONArray("created")) {
            JSONObject record = (JSONObject) r;
            List<String> entries = new ArrayList<>();
            for (Object e : record.getJSONArray("entry")) {
                entries.add(((JSONObject) e).getString("billnum") + " " + ((JSONObject) e).getString("settleamt"));
            }
            out.add(record.getString("billno") + " " + record.getString("totalsettleamt") + ": " + String.join(", ", entries));
        }
        return String.join("; ", out);
    }
}
