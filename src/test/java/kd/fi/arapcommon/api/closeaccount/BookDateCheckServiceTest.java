/*
 * Tests the book date check on book-date-check.json. For each org id, it maps each submitted date
 * to the date kept, and a date earlier than the org's current period date is moved up to that
 * date.
 */
package kd.fi.arapcommon.api.closeaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class BookDateCheckServiceTest {
    @Test
    public void movesDatesBeforeTheOrgsCurrentPeriodDateUpToIt() {
        JSONObject data = Scenarios.run("book-date-check.json").getJSONObject("result").getJSONObject("data");
        // For org 100 the period date is 2024-01-15, so 2024-01-01 moves up to it, while the equal
        // date and the later 2024-01-20 stay as they are.
        assertEquals(JSONObject.parseObject("{\"2024-01-01\":\"2024-01-15\",\"2024-01-15\":\"2024-01-15\",\"2024-01-20\":\"2024-01-20\"}"),
            data.getJSONObject("100"));
        assertEquals("2024-03-01", data.getJSONObject("200").getString("2024-02-01"));
        // no current period for the org: kept
        assertEquals("2024-01-01", data.getJSONObject("300").getString("2024-01-01"));
    }

    @Test
    public void readsTheFirstBizTypeOfAListAndRefusesBadRequests() {
        JSONObject request = Scenarios.load("book-date-check.json").getJSONObject("run").getJSONArray("args").getJSONObject(0);
        // With a list of AR and AP, only the first, AR, is read, and this moves 2024-01-20 of org
        // 100 to 2024-02-10.
        request.put("bizType", JSONArray.parseArray("[\"AR\", \"AP\"]"));
        JSONObject out = Scenarios.runWith("book-date-check.json", "args", new JSONArray().fluentAdd(request));
        assertEquals("2024-02-10", out.getJSONObject("result").getJSONObject("data").getJSONObject("100").getString("2024-01-20"));

        request.put("bizType", "XX");
        out = Scenarios.runWith("book-date-check.json", "args", new JSONArray().fluentAdd(request));
        assertTrue(out.getString("error"), out.getString("error").endsWith("bizType参数无效，仅支持AP或AR"));

        request.put("bizType", "AP");
        // A slash-separated date for org 200 fails the yyyy-MM-dd check and is reported through
        // the error text.
        request.getJSONObject("orgBookDateMap").put("200", JSONArray.parseArray("[\"2024/02/01\"]"));
        out = Scenarios.runWith("book-date-check.json", "args", new JSONArray().fluentAdd(request));
        assertTrue(out.getString("error"), out.getString("error").endsWith("日期格式无效，请使用yyyy-MM-dd格式: 2024/02/01 或 2024-03-01"));
    }
}
