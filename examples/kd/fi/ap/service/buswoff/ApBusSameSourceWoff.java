/*
 * Example of the payables app's part: its same-source write-off of payable estimated bills
 * (ap_busbill) by payable finance bills (ap_finapbill) pushed from the same source rows, over the
 * common AbstractBusSameSourceWoff.
 */
package kd.fi.ap.service.buswoff;

import java.util.Set;

import kd.fi.arapcommon.service.bus.WoffModeEnum;
import kd.fi.arapcommon.service.buswoff.AbstractBusSameSourceWoff;

public class ApBusSameSourceWoff extends AbstractBusSameSourceWoff {

    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        initParam("ap_finapbill", "ap_busbill", WoffModeEnum.SAMESOURCE, billIds);
    }
}
