/*
 * Checks the order in which payable bills are settled against payment bills, by turning each
 * returned settle record into text such as "AP-001 100: PAY-001 80, PAY-002 20". The first test
 * runs common-settle.json unchanged: the old-version bill AP-001 settles first although it is
 * listed second. The second test changes the stored config so that all bills settle in one run in
 * list order. records() clears the two cached ap_stdconfig keys before every run, because the
 * cache outlives a single run and would otherwise keep the values read by the previous scenario.
 */
package kd.fi.arapcommon.service.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class CommonSettleServiceHelperTest {
    @Test
    public void settlesOldVersionBillsBeforeNewVersionBillsOfAnAllowedOrg() {
        // AP-002 (new version) comes first in the list, but the old-version AP-001 settles first
        assertEquals("AP-001 100: PAY-001 80, PAY-002 20; AP-002 50: PAY-002 50", records(Scenarios.load("common-settle.json")));
    }

    @Test
    public void settlesAllInOneRunWhenTheOrgIsNotAllowedOrAllNewCustomersUseTheNewEngine() {
        // In list order AP-002 takes 50 of PAY-001 first, which leaves 30 of PAY-001 and 70 of
        // PAY-002 for AP-001.
        String listOrder = "AP-002 50: PAY-001 50; AP-001 100: PAY-001 30, PAY-002 70";
        JSONObject s = Scenarios.load("common-settle.json");
        // The first config row's value becomes "200"; by the test's name this no longer allows the
        // bills' org.
        s.getJSONObject("data").getJSONArray("ap_stdconfig").getJSONObject(0).put("value", "200");
        assertEquals(listOrder, records(s));

        s = Scenarios.load("common-settle.json");
        // Appends a second config row setting isNewCustomerUseNewSettle to "true", which by the
        // test's name also leads to a single run.
        s.getJSONObject("data").getJSONArray("ap_stdconfig").add(JSONObject.parseObject("{\"id\": 2, \"key\": \"isNewCustomerUseNewSettle\", \"value\": \"true\"}"));
        assertEquals(listOrder, records(s));
    }

    /** Each record: main bill, its settled amount, and the payment bills and amounts settled against it. */
    private static String records(JSONObject scenario) {
        ConfigCache.remove("ap_stdconfig", "allowNewSettleOrgIds");
        ConfigCache.remove("ap_stdconfig", "isNewCustomerUseNewSettle");
        List<String> out = new ArrayList<>();
        // The result is an array of records, each with its entrys; toPlainString keeps amounts
        // such as 100 from printing in exponent form.
        for (Object r : Runner.run(scenario).getJSONArray("result")) {
            JSONObject record = (JSONObject) r;
            List<String> entries = new ArrayList<>();
            for (Object e : record.getJSONArray("entrys")) {
                entries.add(((JSONObject) e).getString("billNum") + " " + ((JSONObject) e).getBigDecimal("settleAmt").toPlainString());
            }
            out.add(record.getString("billNo") + " " + record.getBigDecimal("totalSettleAmt").toPlainString() + ": " + String.join(", ", entries));
        }
        return String.join("; ", out);
    }
}
