/*
 * Turns received bills (ar_receivedbill) into BillSettleVO rows, one per entry that still has an
 * unsettled amount (e_unsettledamt). The bill's account party is taken as is and the entry amount
 * (e_amount) is the payable amount; the bill type is the receipt type's number. Reads the fields
 * of RecBillHandlerHelper.RECED_SELECTOR.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;

public class RecedSettleVOConverter {

    public static List<BillSettleVO> convert2VO(DynamicObject[] bills) {
        return EntrySettleVOConverter.convert2VO(bills, "ar_receivedbill", new String[] {"rectype.number", "quotation", "asstacttype", "asstact.id", "asstact.name", "e_amount"},
            null);
    }
}
