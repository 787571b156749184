/*
 * What one write-off run (or its undoing) touched: the finance bills written off, the source
 * estimated bills they were written off against, and the write-off bills made (or deleted).
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BusWoffResult {
    private final Set<Long> finBillIds = new LinkedHashSet<>();
    private final Set<Long> srcBusBillIds = new LinkedHashSet<>();
    private final List<Object> woffBillIds = new ArrayList<>();

    public Set<Long> getFinBillIds() {
        return finBillIds;
    }

    public Set<Long> getSrcBusBillIds() {
        return srcBusBillIds;
    }

    public List<Object> getWoffBillIds() {
        return woffBillIds;
    }
}
