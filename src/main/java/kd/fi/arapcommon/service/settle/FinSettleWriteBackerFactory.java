/*
 * Gives the settlement writer for finance bills of the payable and receivable side; the caller
 * initialises it with initParam before writing.
 */
package kd.fi.arapcommon.service.settle;

import kd.fi.arapcommon.service.settle.writeback.FinBillSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.ISettleWriteBacker;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinSettleWriteBackerFactory {

    public static ISettleWriteBacker getFinApSettleWriteBacker(SettleSchemeVO scheme) {
        return new FinBillSettleWriteBacker();
    }

    public static ISettleWriteBacker getFinArSettleWriteBacker(SettleSchemeVO scheme) {
        return new FinBillSettleWriteBacker();
    }
}
