/*
 * Writes a settlement back onto the purchase or sales orders and contracts (the supply-chain apps'
 * core bills) that the settled finance bills came from. initParam gives the scheme and side before
 * invoke, which takes the settlement records with the finance bills after and before their own
 * write-back.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;

public interface ICallOrderConInvoker {

    void initParam(CallSCMCParam param);

    void invoke(List<SettleRecordVO> voList, DynamicObject[] wbAfterBills, DynamicObject[] wbBeforeBills);
}
