/*
 * Checks the finance payable bill submit, which compares the sources with the group tenant,
 * registers the bills for sync, and sends a submit operation sync for premium sources. The second
 * test removes the sync setting and shows that registration then depends on the period flag.
 * ecAndOps reduces the runner's call log to one string, so each test makes a single comparison.
 */
package kd.fi.arapcommon.ct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CtFinApSubmitOpTest {
    /**
     * Keeps the calls in log order. An ecRegister call adds its param, and any other call whose
     * url ends with OpSync adds its tenant and body. Each line ends with a newline, and all other
     * calls are dropped.
     */
    private static String ecAndOps(JSONObject out) {
        StringBuilder text = new StringBuilder();
        for (Object o : out.getJSONArray("calls")) {
            JSONObject c = (JSONObject) o;
            if ("ecRegister".equals(c.getString("call"))) {
                text.append(c.getString("param")).append('\n');
            } else if (c.getString("url").endsWith("OpSync")) {
                text.append(c.getString("tenant")).append(' ').append(c.getJSONObject("body").toJSONString()).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void submitChecksTheSourcesAgainstTheGroupThenSyncsOwnBillsAndPremiumSources() {
        JSONObject out = Scenarios.run("ct-finap-submit.json");
        JSONObject result = out.getJSONObject("result");
        // The two consistency errors remove two keys from the success list.
        assertEquals("[1,4,5]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals("上游单据一致性检查：ap_busbill（编号：BUS-302）的“未冲销金额”与租户“grp”的“未冲销金额”不一致，请检查。\n",
            errors.getJSONObject(0).getString("message"));
        assertEquals("上游单据一致性检查：ap_finapbill（编号：AP-101）在租户“grp”不存在，请检查。", errors.getJSONObject(1).getString("message"));
        // bill 5 came from the group; the premium bill 4 asks for the source-system bill of its source AP-101
        assertEquals("{tenantCode=grp, accountId=1, ruleId=finap-sync, entityKey=ap_finapbill, billIds=[1]}\n"
            + "t1 {\"ids\":[901],\"operateKey\":\"submit\",\"entityKey\":\"ap_finapbill\"}\n", ecAndOps(out));
    }

    @Test
    public void withoutTheSyncSettingOnlyPeriodBillsGoToTheGroup() {
        JSONObject s = Scenarios.load("ct-finap-submit.json");
        // Removing the second ap_stdconfig row drops the sync setting, so no registration appears
        // and only the premium op sync is left.
        s.getJSONObject("data").getJSONArray("ap_stdconfig").remove(1);
        JSONObject out = Runner.run(s);
        assertEquals("t1 {\"ids\":[901],\"operateKey\":\"submit\",\"entityKey\":\"ap_finapbill\"}\n", ecAndOps(out));

        s = Scenarios.load("ct-finap-submit.json");
        s.getJSONObject("data").getJSONArray("ap_stdconfig").remove(1);
        // Marking the second finance bill as a period bill brings back the same registration as in
        // the default run.
        s.getJSONObject("data").getJSONArray("ap_finapbill").getJSONObject(1).put("isperiod", true);
        out = Runner.run(s);
        assertEquals("{tenantCode=grp, accountId=1, ruleId=finap-sync, entityKey=ap_finapbill, billIds=[1]}\n"
            + "t1 {\"ids\":[901],\"operateKey\":\"submit\",\"entityKey\":\"ap_finapbill\"}\n", ecAndOps(out));
    }
}
