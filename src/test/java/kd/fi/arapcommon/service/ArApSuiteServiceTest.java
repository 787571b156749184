/*
 * Checks the suite-kit check service on receivable bills: its result maps bill numbers to the row
 * seqs it reports against the quantity left on their order rows. The tests vary the stored
 * scenario between runs. They resolve the outbound row through a link instead of direct source
 * ids, mark a kit row as a full set, and add a written-off bill. The expected map stays the same
 * except where the full-set flag removes AR-2.
 */
package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** The inventory app's answer comes from the example kd.scmc.im.service.InvKitService. */
public class ArApSuiteServiceTest {
    @Test
    public void kitRowsShareTheQuantityLeftOnTheirOrderRowAfterAuditedBills() {
        JSONObject out = Scenarios.run("arap-suite.json");
        // order row 501 allows 13, audited bills hold 2: rows of 4 and 8 leave the second one short
        assertEquals("{\"AR-2\":[1],\"AR-1\":[2]}", out.getJSONObject("result").toJSONString());
        // The run also records its outgoing calls; the first one got a three-element first
        // parameter.
        assertEquals(3, out.getJSONArray("calls").getJSONObject(0).getJSONArray("params").getJSONArray(0).size());
    }

    @Test
    public void findsTheOutboundRowThroughLinksAndLetsAFullSetOrderPass() {
        // load returns the scenario JSON, which this test edits before each Runner.run.
        JSONObject s = Scenarios.load("arap-suite.json");
        JSONObject bill = s.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1);
        // The second bill now names ar_busbill as its source and loses its row's direct source
        // ids. The link added next is therefore the only route to outbound row 711, and the answer
        // must match the direct-source run.
        bill.put("sourcebilltype", "ar_busbill");
        bill.getJSONArray("entry").getJSONObject(0).fluentRemove("e_srcid").remove("e_srcentryid");
        s.put("links", JSONArray.parseArray("[{\"source\": \"im_saloutbill.billentry\", \"sourceBillId\": 71, \"sourceRowId\": 711,"
            + " \"target\": \"ar_finarbill.entry\", \"targetBillId\": 1302, \"targetRowId\": 13021}]"));
        assertEquals("{\"AR-2\":[1],\"AR-1\":[2]}", Runner.run(s).getJSONObject("result").toJSONString());

        // With the third kit row marked bluefullset, AR-2 is no longer reported and only AR-1's
        // row 2 remains.
        s.getJSONObject("data").getJSONArray("im_kitrow").getJSONObject(2).put("bluefullset", true);
        assertEquals("{\"AR-1\":[2]}", Runner.run(s).getJSONObject("result").toJSONString());
    }

    @Test
    public void aWrittenOffBillWithAnUncheckedMaterialDoesNotStopTheCheck() {
        JSONObject s = Scenarios.load("arap-suite.json");
        // Adds suite material 3 and a written-off bill AR-3 whose only row uses it, and puts 1303
        // among the ids. The answer equals the plain run, so that bill is neither reported nor
        // stops the check.
        s.getJSONObject("data").getJSONArray("bd_material").add(JSONObject.parseObject("{\"id\": 3, \"suite\": true}"));
        s.getJSONObject("data").getJSONArray("ar_finarbill").add(JSONObject.parseObject("{\"id\": 1303, \"billno\": \"AR-3\", \"billstatus\": \"A\","
            + " \"iswrittenoff\": true, \"entry\": [{\"id\": 13031, \"seq\": 1, \"e_material\": 3, \"e_baseunitqty\": 1}]}"));
        s.getJSONObject("run").getJSONArray("args").getJSONObject(0).getJSONArray("$ids").add(1303);
        assertEquals("{\"AR-2\":[1],\"AR-1\":[2]}", Runner.run(s).getJSONObject("result").toJSONString());
    }
}
