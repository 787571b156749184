/*
 * Checks a map function that puts each row's balance in the column of its age band and leaves the
 * other band columns null. A 2026-03-20 balance of 100 fills the first band, and a 2025-10-01
 * balance of 300 fills the last.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import host.Scenarios;

public class GroupBalColMapFuncTest {
    @Test
    public void putsEachBalanceInTheBandOfItsAge() {
        assertEquals("[[\"2026-03-20\",100,5,100,null,null],[\"2026-01-10\",200,6,null,200,null],[\"2025-10-01\",300,7,null,null,300]]",
            Scenarios.run("group-bal-col-map.json").getJSONObject("result").getJSONArray("rows").toJSONString());
    }
}
