/*
 * Turns paid bills (ap_paidbill) into BillSettleVO rows, one per entry that still has an unsettled
 * amount (e_unsettledamt). The payee is the account party and the entry's actual amount
 * (e_actamt) the payable amount; the bill type is the payment type's number. Reads the fields of
 * PayBillHandleHelper.PAID_SELECTOR.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;

public class PaidSettleVOConverter {

    public static List<BillSettleVO> convert2VO(DynamicObject[] bills) {
        return EntrySettleVOConverter.convert2VO(bills, "ap_paidbill", new String[] {"paymenttype.number", "quotation", "payeetype", "payee", "payeename", "e_actamt"},
            null);
    }
}
