/*
 * Turns receipt bills (cas_recbill) into BillSettleVO rows, one per entry that still has an
 * unsettled amount (e_unsettledamt). The payer is the account party, the entry's receivable amount
 * the payable amount, and the entry's core bill type is kept for core bill matching; the bill type
 * is the receiving type's number. Reads the fields of RecBillHandlerHelper.REC_SELECTOR.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;

public class RecSettleVOConverter {

    public static List<BillSettleVO> convert2VO(DynamicObject[] bills) {
        return EntrySettleVOConverter.convert2VO(bills, "cas_recbill", new String[] {"receivingtype.number", "quotation", "payertype", "payer", "payername", "e_receivableamt"},
            (vo, entry) -> {
            vo.setEntryCoreBillType(entry.getString("e_corebilltype"));
            vo.setEntrySouBillId(entry.getLong("e_sourcebillentryid"));
        });
    }
}
