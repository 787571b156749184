/*
 * Checks the helper that sends bills that use invoices to the invoice cloud once the transaction
 * commits. Calls are recorded in order: registration of the EC service with the bill ids, the
 * cover print, then the billCreate request. run evicts the two cached switches before each
 * Runner.run, so edits to the config records take effect. The second test covers the switch being
 * off, a cloud error after commit, and the same error on a direct call.
 */
package kd.fi.arapcommon.invcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class ConsolidatedInvoiceHelperTest {
    @Test
    public void sendsTheBillsThatUseInvoicesToTheInvoiceCloudWhenTheTransactionCommits() {
        JSONArray calls = run(Scenarios.load("consolidated-invoice.json")).getJSONArray("calls");
        JSONObject register = calls.getJSONObject(0);
        assertEquals("fi.ap.ConsolidatedInvoiceECService", register.getString("service"));
        // Both bill ids are registered, although only AP-001 is sent later.
        assertEquals("[\"1001\",\"1002\"]", register.getJSONArray("businessInfo").toJSONString());
        // AP-002 uses no invoice number: only AP-001 is sent
        JSONObject create = calls.getJSONObject(2);
        assertEquals(3, calls.size());
        assertEquals("en_US", calls.getJSONObject(1).getString("lang")); // the cover prints in the user's language
        assertEquals("rim.FpzsService.billCreate", create.getString("service"));
        JSONObject request = create.getJSONArray("params").getJSONObject(0);
        assertEquals("AP-001", request.getString("billNo"));
        assertEquals("22", request.getString("bussinSysBillStatus"));
        assertEquals("Lee", request.getString("userName"));
        // Only AP-001's invoice is listed, with its amount 60 sent as a string.
        assertEquals("[{\"billAmount\":\"60\",\"serialNo\":\"S-1\"}]", request.getJSONArray("invoiceData").toJSONString());
        assertEquals("files/contract.pdf", request.getJSONArray("attachData").getJSONObject(0).getString("attachUrl"));
        JSONObject cover = request.getJSONObject("coverData");
        assertEquals("IMG-1", cover.getString("coverNo"));
        // The cover's base64 is decoded as UTF-8. The printed text starts with the template name,
        // a newline, and the bill as JSON beginning with id 1001.
        String printed = new String(Base64.getDecoder().decode(cover.getString("base64")), StandardCharsets.UTF_8);
        assertTrue(printed, printed.startsWith("template ap_fin_cover\n{\"id\":1001,"));
    }

    @Test
    public void sendsNothingWhenSwitchedOffAndFailsOnACloudError() {
        JSONObject s = Scenarios.load("consolidated-invoice.json");
        // With the er_stdconfig records removed, the switch is off and no call is recorded.
        s.getJSONObject("data").remove("er_stdconfig");
        assertNull(run(s).getJSONArray("calls"));

        s = Scenarios.load("consolidated-invoice.json");
        // The billCreate reply is replaced by an error code and description, and the description
        // becomes the KDBizException message recorded on the fourth call.
        s.getJSONObject("settings").getJSONObject("replies").put("rim.FpzsService.billCreate", JSONObject.parseObject("{\"errcode\": \"9001\", \"description\": \"单据已锁定\"}"));
        JSONArray calls = run(s).getJSONArray("calls");
        assertEquals("kd.bos.exception.KDBizException: 单据已锁定", calls.getJSONObject(3).getString("error"));
        // called directly the same failure reaches the caller
        s.getJSONObject("run").put("method", "callCloud4ConsolidatedInvoiceWithoutEC");
        assertEquals("kd.bos.exception.KDBizException: 单据已锁定", run(s).getString("error"));
    }

    /** Runs with the switches read afresh from the configuration records, not from an earlier run's cache. */
    private static JSONObject run(JSONObject s) {
        ConfigCache.remove("ap_stdconfig", "isConsolidatedInvoice");
        ConfigCache.remove("er_stdconfig", "invoicecloud.invoicecloudxh");
        return Runner.run(s);
    }
}
