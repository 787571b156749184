/*
 * What one business write-off run works on: the finance bill entity and ids, the estimated bill
 * entity and the write-off mode.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.arapcommon.service.bus.WoffModeEnum;

public class BusWoffParam {
    private final String finEntity;
    private final String busEntity;
    private WoffModeEnum woffMode;
    private final Set<Long> finIds;

    public BusWoffParam(String finEntity, String busEntity, WoffModeEnum woffMode, Set<Long> finIds) {
        this.finEntity = finEntity;
        this.busEntity = busEntity;
        this.woffMode = woffMode;
        this.finIds = new LinkedHashSet<>(finIds);
    }

    public String getFinEntity() {
        return finEntity;
    }

    public String getBusEntity() {
        return busEntity;
    }

    public WoffModeEnum getWoffMode() {
        return woffMode;
    }

    public void setWoffMode(WoffModeEnum woffMode) {
        this.woffMode = woffMode;
    }

    public Set<Long> getFinIds() {
        return finIds;
    }
}
