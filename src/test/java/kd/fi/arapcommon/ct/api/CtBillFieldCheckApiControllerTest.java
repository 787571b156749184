/*
 * Checks the field-check controller, which returns one row per entry of the selected bills. Each
 * row carries billId, entryId and a fieldMap of the requested entry fields. Rows can also be
 * selected by entry ids alone. An entity outside the whitelist gets ctEntityKeyWhitelistDenied and
 * no data.
 */
package kd.fi.arapcommon.ct.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class CtBillFieldCheckApiControllerTest {
    @Test
    public void returnsRequestedEntryFieldsPerEntryRowOfTheGivenBills() {
        JSONArray rows = Scenarios.run("ct-bill-field-check.json").getJSONObject("result").getJSONArray("data");
        assertEquals(3, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals(41L, first.getLongValue("billId"));
        assertEquals(411L, first.getLongValue("entryId"));
        assertEquals("100.5", first.getJSONObject("fieldMap").getBigDecimal("e_amount").toPlainString());
        assertEquals(2, first.getJSONObject("fieldMap").getIntValue("e_quantity"));
        // A requested field that is absent on an entry is left out of fieldMap rather than stored
        // as null.
        assertEquals(false, rows.getJSONObject(1).getJSONObject("fieldMap").containsKey("e_quantity"));
        assertEquals(421L, rows.getJSONObject(2).getLongValue("entryId"));
    }

    @Test
    public void filtersByEntryIdsAloneWhenNoBillIdsAreGiven() {
        JSONObject p = new JSONObject();
        // billIds is empty, so entryIds 412 and 431 alone pick the rows, and entry 431 resolves to
        // bill 43.
        p.put("ctBillFieldCheckParam", "{\"entity\":\"ap_finapbill\",\"entryFieldName\":\"detailentry\","
            + "\"requiredFields\":[\"e_amount\"],\"billIds\":[],\"entryIds\":[412,431]}");
        JSONArray rows = Scenarios.runWith("ct-bill-field-check.json", "params", p).getJSONObject("result").getJSONArray("data");
        assertEquals(2, rows.size());
        assertEquals(412L, rows.getJSONObject(0).getLongValue("entryId"));
        assertEquals(43L, rows.getJSONObject(1).getLongValue("billId"));
        assertEquals(9, rows.getJSONObject(1).getJSONObject("fieldMap").getIntValue("e_amount"));
    }

    @Test
    public void refusesAnEntityOutsideTheWhitelist() {
        JSONObject p = new JSONObject();
        // bos_user is outside the whitelist, so the request is refused as a whole even though its
        // shape is valid.
        p.put("ctBillFieldCheckParam", "{\"entity\":\"bos_user\",\"entryFieldName\":\"entry\","
            + "\"requiredFields\":[\"phone\"],\"billIds\":[5]}");
        JSONObject result = Scenarios.runWith("ct-bill-field-check.json", "params", p).getJSONObject("result");
        assertEquals(false, result.getBoolean("status"));
        assertEquals("ctEntityKeyWhitelistDenied", result.getString("errorCode"));
        assertEquals(null, result.get("data"));
    }
}
