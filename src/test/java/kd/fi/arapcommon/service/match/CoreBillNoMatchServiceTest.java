package kd.fi.arapcommon.service.match;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class CoreBillNoMatchServiceTest {
    @Test
    public void matchesRowsOfTheSameCoreBillRowWhoseSuppliersShareAMaster() {
        // suppliers 501 and 502 share master 501
        assertEquals(true, match("{}"));
    }

    @Test
    public void rowCurrencyAndPartyMustAgree() {
        assertEquals(false, match("{\"entryCoreBillseq\": \"3\"}"));
        // row "0" stands for the whole core bill
        assertEquals(true, match("{\"entryCoreBillseq\": \"0\"}"));
        assertEquals(false, match("{\"currencyId\": 2}"));
        assertEquals(false, match("{\"asstActId\": 503}"));
        // a receivable's row naming the main bill itself as core bill
        assertEquals(true, match("{\"entryCoreBillType\": \"ar_finarbill\", \"entryCoreBillNum\": \"AP-1\", \"entryCoreBillseq\": \"0\"}"));
    }

    /** Matches the scenario's payable row with its payment row changed as given. */
    private static boolean match(String asstChanges) {
        JSONObject s = Scenarios.load("match-service.json");
        JSONArray calls = s.getJSONObject("run").getJSONArray("calls");
        calls.getJSONObject(1).getJSONArray("args").getJSONObject(1).putAll(JSONObject.parseObject(asstChanges));
        return Runner.run(s).getJSONArray("result").getBooleanValue(1);
    }
}
