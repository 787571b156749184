/*
 * Example of the payables app's part: its matching write-off of payable estimated bills
 * (ap_busbill) by payable finance bills (ap_finapbill) of the same organization, currency,
 * counterparty, material and units, over the common AbstractBusMatchWoff. The organizations taking
 * part are those whose payable parameter ap_004 is set to ap_0043; within a match each finance row
 * takes, in order, what is still open on the estimated rows.
 */
package kd.fi.ap.service.buswoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.bus.WoffModeEnum;
import kd.fi.arapcommon.service.buswoff.AbstractBusMatchWoff;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.buswoff.BusWoffRecordVO;

public class ApBusMatchWoff extends AbstractBusMatchWoff {

    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        initParam("ap_finapbill", "ap_busbill", WoffModeEnum.MATCH, billIds);
    }

    @Override
    protected Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds) {
        return BusWoffHelper.getQFilterByAppParameters(Boolean.FALSE, orgIds,
                "ap_004", "ap_0043", "ap0043_conditionvalue", busWoffParam.getBusEntity());
    }

    @Override
    protected List<BusWoffRecordVO> getWoffRecordListVO(List<Row> finRows, List<Row> busRows) {
        List<BusWoffRecordVO> records = new ArrayList<>(2);
        Map<Long, BusWoffRecordVO> finEnable = new HashMap<>(2);
        Map<Long, BusWoffRecordVO> busEnable = new HashMap<>(2);
        for (Row finRow : finRows) {
            for (Row busRow : busRows) {
                BusWoffRecordVO record = dealWoffRecord(finEnable, finRow, busEnable, busRow);
                if (record != null) {
                    records.add(record);
                }
            }
        }
        return records;
    }
}
