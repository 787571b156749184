/*
 * Checks a reduce function over rows of entity type, id and amount. Supplier and customer ids are
 * swapped for their master ids, while a bos_user row passes through unchanged.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import host.Scenarios;

public class AsstactTranseferReduceFuncTest {
    @Test
    public void replacesSupplierAndCustomerIdsByTheirMasterIds() {
        assertEquals("[[\"bd_supplier\",500,10],[\"bd_customer\",600,20],[\"bos_user\",11,30],[\"bd_supplier\",502,40]]",
            Scenarios.run("asstact-transfer-reduce.json").getJSONObject("result").getJSONArray("rows").toJSONString());
    }
}
