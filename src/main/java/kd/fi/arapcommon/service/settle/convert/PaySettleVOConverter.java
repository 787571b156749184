/*
 * Turns payment bills (cas_paybill) into BillSettleVO rows, one per entry that still has an
 * unsettled amount (e_unsettledamt). The payee is the account party, the entry payment amount the
 * payable amount and the pay quotation the quotation; the bill type is the bill type's number.
 * Reads the fields of PayBillHandleHelper.PAY_SELECTOR.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;

public class PaySettleVOConverter {

    public static List<BillSettleVO> convert2VO(DynamicObject[] bills) {
        return EntrySettleVOConverter.convert2VO(bills, "cas_paybill", new String[] {"billtype.number", "payquotation", "payeetype", "payee", "payeename", "e_payableamt"},
            (vo, entry) -> {
            vo.setEntryConBillNum(entry.getString("conbillnumber"));
            vo.setEntryConBillseq(entry.getString("conbillrownum"));
            vo.setEntrySouBillId(entry.getLong("e_sourcebillentryid"));
        });
    }
}
