/*
 * Settlement writer for finance bills (ap_finapbill, ar_finarbill) under the new settle standard:
 * writes the settled amounts onto the bill's detail or plan rows and its head through the finance
 * bill write-back service of the entity given in initParam.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.util.List;

import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.writeback.settle.AbstractFinBillSettleWBService;
import kd.fi.arapcommon.writeback.settle.FinApSettleWBService;
import kd.fi.arapcommon.writeback.settle.FinArSettleWBService;

public class FinBillSettleWriteBacker implements ISettleWriteBacker {

    private SettleWriteBackerParam param;

    @Override
    public void initParam(SettleWriteBackerParam param) {
        this.param = param;
    }

    @Override
    public void writeBackAsMain(List<SettleRecordVO> voList) {
        getService().writeBack(voList, param.getScheme());
    }

    @Override
    public void writeBackAsAsst(List<SettleRecordEntryVO> entryList) {
        getService().writeBackAsst(entryList, param.getScheme());
    }

    private AbstractFinBillSettleWBService getService() {
        if (param == null) {
            throw new IllegalStateException("initParam must be called before the write-back.");
        }
        return "ar_finarbill".equals(param.getEntity()) ? FinArSettleWBService.INSTANCE : new FinApSettleWBService();
    }
}
