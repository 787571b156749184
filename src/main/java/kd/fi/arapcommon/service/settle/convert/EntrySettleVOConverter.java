/*
 * Shared by the converters of payment, receipt, paid and received bills: turns their bills into
 * BillSettleVO rows, one per entry that still has an unsettled amount (e_unsettledamt). The
 * converters differ only in the fields named here and in the extra entry fields they add.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * Static helper with no instances, shared inside this package by the paid, payment, receipt and
 * received converters; each passes its entity, its six field keys and an optional per-entry
 * callback.
 */
final class EntrySettleVOConverter {

    private EntrySettleVOConverter() {
    }

    /** keys: bill type, quotation, account party type, id and name, and the entry's payable amount. */
    static List<BillSettleVO> convert2VO(DynamicObject[] bills, String entity, String[] keys,
            BiConsumer<BillSettleVO, DynamicObject> entryExtra) {
        // The extension keys are loaded once per call rather than per row; the entity argument is
        // used only here, while each VO's bill entity comes from the bill's own data entity type.
        List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys(entity);
        List<BillSettleVO> resultList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                // Only null or zero is skipped, so a negative unsettled amount still gives a row,
                // e.g. -50 becomes a VO whose entry unsettled amount is -50.
                if (unSettleAmt == null || unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BillSettleVO settleVO = new BillSettleVO();
                settleVO.setBillEntity(bill.getDataEntityType().getName());
                settleVO.setId(bill.getLong("id"));
                settleVO.setOrgId(bill.getLong("org.id"));
                settleVO.setBillNo(bill.getString("billno"));
                // keys[0] through keys[4] are bill type, quotation, account party type, party id
                // and party name, read in that order; keys[3] is read with getLong, so it must
                // name an id-valued field such as "payee" or "asstact.id".
                settleVO.setBillType(bill.getString(keys[0]));
                settleVO.setBizdate(bill.getDate("bizdate"));
                settleVO.setCurrencyId(bill.getLong("currency.id"));
                settleVO.setQuotation(bill.getString(keys[1]));
                settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));
                settleVO.setAsstActType(bill.getString(keys[2]));
                settleVO.setAsstActId(bill.getLong(keys[3]));
                settleVO.setAsstActName(bill.getString(keys[4]));
                settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));

                settleVO.setEntryEntity(entry.getDataEntityType().getName());
                settleVO.setEntryId(entry.getLong("id"));
                settleVO.setEntryMaterialId(entry.getLong("e_material.id"));
                settleVO.setEntryExpenseItemId(entry.getLong("e_expenseitem.id"));
                settleVO.setEntryCoreBillNum(entry.getString("e_corebillno"));
                settleVO.setEntryCoreBillseq(entry.getString("e_corebillentryseq"));
                // keys[5] is the entry's payable amount, e.g. e_actamt for paid bills or
                // e_receivableamt for receipts.
                settleVO.setEntryPayableAmt(entry.getBigDecimal(keys[5]));
                settleVO.setEntrySettledAmt(entry.getBigDecimal("e_settledamt"));
                settleVO.setEntryUnSettleAmt(unSettleAmt);
                settleVO.setProfitCenterId(entry.getLong("e_profitcenter.id"));
                settleVO.setCProfitCenterId(entry.getLong("e_cprofitcenter.id"));
                // The callback runs after all common fields are set, so it can add or overwrite
                // fields.
                if (entryExtra != null) {
                    entryExtra.accept(settleVO, entry);
                }
                // With no configured extension keys the VO's extension fields are never set.
                if (extKeys.size() > 0) {
                    settleVO.setExtFields(SettleRecordExtConverter.convert(bill, entry, extKeys));
                }
                resultList.add(settleVO);
            }
        }
        return resultList;
    }
}
