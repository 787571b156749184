package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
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

/** SchemeSettleService runs through the payables app's example subclass kd.fi.ap.settle.ApSchemeSettleService. */
public class SchemeSettleServiceTest {
    @Before
    @After
    public void forgetConfig() {
        ConfigCache.remove("ap_stdconfig", "SchemeSettleColumnar");
        ConfigCache.remove("ap_stdconfig", "isSchemeSettlePreMatch");
    }

    @Test
    public void settlesAuditedPayablesAgainstPaymentsOfTheSameSupplierAndLogsTheRun() {
        JSONObject changes = Scenarios.run("scheme-settle.json").getJSONObject("changes");
        // AP-2's supplier has no payment, AP-3 is not audited, PAY-2 is another supplier's
        assertEquals("AP-1 100: PAY-1 70, PAY-3 30", records(changes));
        assertEquals("done 1 bill, 2 payments, 1 record", log(changes));
    }

    @Test
    public void submitSettleTakesSubmittedBillsAndEveryLoadingPathMatchesByTheRuleFields() {
        JSONObject s = Scenarios.load("scheme-settle.json");
        s.getJSONObject("settings").getJSONObject("appParams").getJSONObject("+HKZHSKFXOX").getJSONObject("100").put("ap_016", true);
        // the submitted AP-3 is older, so it settles first
        assertEquals("AP-3 40: PAY-1 40; AP-1 60: PAY-1 30, PAY-3 30", records(Runner.run(s).getJSONObject("changes")));

        // only PAY-3 shares AP-1's core bill PO-1: grouped at load time (columnar or row maps) or compared per batch
        for (String config : new String[]{null, "SchemeSettleColumnar", "isSchemeSettlePreMatch"}) {
            s = Scenarios.load("scheme-settle.json");
            rule(s, 0).put("matchfieldinfo", "[{\"mainfield\": \"detailentry.corebillno\", \"asstfield\": \"entry.e_corebillno\", \"isnullmatch\": false}]");
            if (config != null) {
                s.getJSONObject("data").put("ap_stdconfig", JSON.parseArray("[{\"id\": 1, \"key\": \"" + config + "\", \"value\": \"false\"}]"));
            }
            forgetConfig();
            assertEquals(String.valueOf(config), "AP-1 30: PAY-3 30", records(Runner.run(s).getJSONObject("changes")));
        }
    }

    @Test
    public void aFailingRuleIsLoggedAndTheOthersStillSettle() {
        JSONObject s = Scenarios.load("scheme-settle.json");
        s.getJSONObject("data").getJSONArray("ap_settlescheme").getJSONObject(0).getJSONArray("ruleentry")
            .add(0, JSON.parseObject("{\"settlerelation\": \"arrecsettle\", \"timeorder\": \"asc\"}"));
        JSONObject changes = Runner.run(s).getJSONObject("changes");
        assertEquals("AP-1 100: PAY-1 70, PAY-3 30", records(changes));
        JSONObject log = changes.getJSONObject("ap_settlelog").getJSONArray("created").getJSONObject(0);
        assertEquals("failed true false", log.getString("executestatus") + " " + log.getJSONArray("entryentity").getJSONObject(0).getString("e_isexception")
            + " " + log.getJSONArray("entryentity").getJSONObject(1).getString("e_isexception"));

        // a batch that cannot be saved is undone and its error kept on the log row
        s = Scenarios.load("scheme-settle.json");
        s.getJSONObject("settings").remove("codeRules");
        changes = Runner.run(s).getJSONObject("changes");
        assertEquals("", records(changes));
        log = changes.getJSONObject("ap_settlelog").getJSONArray("created").getJSONObject(0);
        assertTrue(log.toJSONString(), log.getJSONArray("entryentity").getJSONObject(0).getString("exceptioninfo").contains("结算记录没有启用的编码规则。"));
        assertEquals("failed", log.getString("executestatus"));
    }

    @Test
    public void anEmptyDimensionBeforeTheSupplierStillHasItsSupplierReplacedByTheMaster() {
        // supplier 501's master is 601; AP-1 has no core bill, so its key starts with the supplier
        JSONObject s = Scenarios.load("scheme-settle.json");
        s.getJSONObject("data").getJSONArray("bd_supplier").getJSONObject(0).put("masterid", 601);
        s.getJSONObject("data").getJSONArray("ap_finapbill").getJSONObject(0).getJSONArray("detailentry").getJSONObject(0).put("corebillno", "");
        s.put("run", JSON.parseObject("{\"kind\": \"call\", \"class\": \"kd.fi.arapcommon.service.helper.LoadBillForSettleSchemeHelper\","
            + " \"method\": \"getBillMapByDimension\", \"args\": [\"ap_finapbill\", null, false, \"asc\", [{\"dimensionKey\": \"detailentry.corebillno\","
            + " \"matchMode\": \"0\"}, {\"dimensionKey\": \"asstact.id as asstactid\", \"matchMode\": \"0\"}, {\"dimensionKey\": \"currency\", \"matchMode\": \"0\"}], 1]}"));
        List<String> keys = new ArrayList<>();
        for (String key : Runner.run(s).getJSONObject("result").keySet()) {
            keys.add(key.replace("dimensionPrefix", "").replace('\u0001', '|'));
        }
        Collections.sort(keys);
        assertEquals("[601|1, PO-3|601|1, PO-5|502|1]", keys.toString());
    }

    private static JSONObject rule(JSONObject scenario, int i) {
        return scenario.getJSONObject("data").getJSONArray("ap_settlescheme").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(i);
    }

    private static String log(JSONObject changes) {
        JSONObject log = changes.getJSONObject("ap_settlelog").getJSONArray("created").getJSONObject(0);
        JSONObject row = log.getJSONArray("entryentity").getJSONObject(0);
        return log.getString("executestatus") + " " + row.getString("maincount") + " bill, " + row.getString("asstcount") + " payments, "
            + row.getString("settlerecordcount") + " record";
    }

    /** Each record: main bill, settled amount, and the payments and amounts settled against it. */
    private static String records(JSONObject changes) {
        StringBuilder out = new StringBuilder();
        JSONObject records = changes.getJSONObject("ap_settlerecord");
        for (Object r : records == null ? new JSONArray() : records.getJSONArray("created")) {
            JSONObject record = (JSONObject) r;
            StringBuilder entries = new StringBuilder();
            for (Object e : record.getJSONArray("entry")) {
                entries.append(entries.length() == 0 ? "" : ", ").append(((JSONObject) e).getString("billnum")).append(' ').append(((JSONObject) e).getString("settleamt"));
            }
            out.append(out.length() == 0 ? "" : "; ").append(record.getString("billno")).append(' ').append(record.getString("totalsettleamt")).append(": ").append(entries);
        }
        return out.toString();
    }
}
