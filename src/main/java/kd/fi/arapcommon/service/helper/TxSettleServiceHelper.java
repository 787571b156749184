/*
 * Checks receipt (cas_recbill) and payment (cas_paybill) bills for settlement distributed
 * transactions that have not finished yet, so that a new settlement does not run over bills whose
 * last write-back is still pending. Receipts are looked up under the business type ar_settle and
 * payments under ap_settle; the load methods give the ids found and the validate methods fail with
 * a business error when there is any.
 */
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

public class TxSettleServiceHelper {
    private static final Log logger = LogFactory.getLog(TxSettleServiceHelper.class);

    private static final String AR_SETTLE = "ar_settle";
    private static final String AP_SETTLE = "ap_settle";

    public static List<String> loadRecBillSettleUnfinishedTxBillIds(List<String> billIds) {
        return ECServiceHelper.loadUnfinishedTx(AR_SETTLE, billIds);
    }

    public static List<String> loadPayBillSettleUnfinishedTxBillIds(List<String> billIds) {
        return ECServiceHelper.loadUnfinishedTx(AP_SETTLE, billIds);
    }

    public static void validateRecBillIsExistUnfinishedTx(List<String> billIds) {
        List<String> unFinishedIds = loadRecBillSettleUnfinishedTxBillIds(billIds);
        if (!unFinishedIds.isEmpty()) {
            logger.info("validateRecBillIsExistUnfinishedTx unFinishedIds:" + unFinishedIds);
            throw new KDBizException(ResManager.loadKDString("收款单存在未完成的结算分布式事务，不能进行结算，请稍后再试。",
                    "TxSettleServiceHelper_0", "fi-arapcommon", new Object[0]));
        }
    }

    public static void validatePayBillIsExistUnfinishedTx(List<String> billIds) {
        List<String> unFinishedIds = loadPayBillSettleUnfinishedTxBillIds(billIds);
        if (!unFinishedIds.isEmpty()) {
            logger.info("validatePayBillIsExistUnfinishedTx unFinishedIds:" + unFinishedIds);
            throw new KDBizException(ResManager.loadKDString("付款单存在未完成的结算分布式事务，不能进行结算，请稍后再试。",
                    "TxSettleServiceHelper_1", "fi-arapcommon", new Object[0]));
        }
    }
}
