/*
 * Turns received bills (ar_receivedbill) into BillSettleVO rows, one per entry that still has an
 * unsettled amount (e_unsettledamt). The bill's account party is taken as is and the entry amount
 * (e_amount) is the payable amount; the bill type is the receipt type's number. Reads the fields
 * of RecBillHandlerHelper.RECED_SELECTOR.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.vo.BillSettleVO;

public class RecedSettleVOConverter {

    public static List<BillSettleVO> convert2VO(DynamicObject[] bills) {
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_receivedbill");
        List<BillSettleVO> resultList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                if (unSettleAmt == null || unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BillSettleVO settleVO = new BillSettleVO();
                settleVO.setBillEntity(bill.getDataEntityType().getName());
                settleVO.setId(bill.getLong("id"));
                settleVO.setOrgId(bill.getLong("org.id"));
                settleVO.setBillNo(bill.getString("billno"));
                settleVO.setBillType(bill.getString("rectype.number"));
                settleVO.setBizdate(bill.getDate("bizdate"));
                settleVO.setCurrencyId(bill.getLong("currency.id"));
                settleVO.setQuotation(bill.getString("quotation"));
                settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));
                settleVO.setAsstActType(bill.getString("asstacttype"));
                settleVO.setAsstActId(bill.getLong("asstact.id"));
                settleVO.setAsstActName(bill.getString("asstact.name"));
                settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));

                settleVO.setEntryEntity(entry.getDataEntityType().getName());
                settleVO.setEntryId(entry.getLong("id"));
                settleVO.setEntryMaterialId(entry.getLong("e_material.id"));
                settleVO.setEntryExpenseItemId(entry.getLong("e_expenseitem.id"));
                settleVO.setEntryCoreBillNum(entry.getString("e_corebillno"));
                settleVO.setEntryCoreBillseq(entry.getString("e_corebillentryseq"));
                settleVO.setEntryPayableAmt(entry.getBigDecimal("e_amount"));
                settleVO.setEntrySettledAmt(entry.getBigDecimal("e_settledamt"));
                settleVO.setEntryUnSettleAmt(unSettleAmt);
                settleVO.setProfitCenterId(entry.getLong("e_profitcenter.id"));
                settleVO.setCProfitCenterId(entry.getLong("e_cprofitcenter.id"));
                if (extKeys.size() > 0) {
                    settleVO.setExtFields(SettleRecordExtConverter.convert(bill, entry, extKeys));
                }
                resultList.add(settleVO);
            }
        }
        return resultList;
    }
}
