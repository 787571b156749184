/*
 * Writes settlement back onto the entry rows of receipt and payment bills: each settled amount is
 * added to the entry's settled amount (e_settledamt) and taken from its unsettled amount
 * (e_unsettledamt). Amounts carry the bill's own sign, so a reversed (negative) record gives the
 * amount back. writeBack takes records whose main bill is one of the service's entities, by main
 * entry and total settle amount; writeBackAsst takes record entries, by bill entry and settle
 * amount. Rows of other entities are left to their own services. A settlement larger than what
 * the entry has left unsettled, or a reversal larger than it has settled, fails before anything
 * is saved.
 */
package kd.fi.arapcommon.writeback.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractBillEntrySettleWBService {

    /**
     * The bill entities whose entries this service writes back.
     */
    protected abstract List<String> getBillEntities();

    public void writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        Map<String, Map<Long, BigDecimal>> entityAmts = new HashMap<>(2);
        for (SettleRecordVO vo : voList) {
            add(entityAmts, vo.getBillEntity(), vo.getMainBillEntryId(), vo.getTotalSettleAmt());
        }
        writeBackEntries(entityAmts);
    }

    public void writeBackAsst(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        Map<String, Map<Long, BigDecimal>> entityAmts = new HashMap<>(2);
        for (SettleRecordEntryVO vo : entryList) {
            add(entityAmts, vo.getBillEntity(), vo.getBillEntryId(), vo.getSettleAmt());
        }
        writeBackEntries(entityAmts);
    }

    private void add(Map<String, Map<Long, BigDecimal>> entityAmts, String entity, long entryId, BigDecimal amt) {
        if (!getBillEntities().contains(entity) || amt == null) {
            return;
        }
        entityAmts.computeIfAbsent(entity, k -> new HashMap<>(8)).merge(entryId, amt, BigDecimal::add);
    }

    private void writeBackEntries(Map<String, Map<Long, BigDecimal>> entityAmts) {
        List<DynamicObject[]> billsToSave = new ArrayList<>(entityAmts.size());
        for (Map.Entry<String, Map<Long, BigDecimal>> entityAmt : entityAmts.entrySet()) {
            Map<Long, BigDecimal> entryAmts = entityAmt.getValue();
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityAmt.getKey(), "id,billno,entry.id,entry.e_settledamt,entry.e_unsettledamt",
                    new QFilter[]{new QFilter("entry.id", "in", entryAmts.keySet())});
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    BigDecimal amt = entryAmts.get(entry.getLong("id"));
                    if (amt == null || amt.signum() == 0) {
                        continue;
                    }
                    BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    // The entry's sign is that of settled plus unsettled; an amount of that sign
                    // settles and may not exceed the unsettled amount, one of the other sign
                    // reverses and may not exceed the settled amount.
                    int entrySign = settledAmt.add(unSettleAmt).signum();
                    BigDecimal limit = amt.signum() == entrySign ? unSettleAmt : settledAmt;
                    if (entrySign == 0 || amt.abs().compareTo(limit.abs()) > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的本次结算金额超出了分录可结算的金额。",
                                "BillEntrySettleWBService_0", "fi-arapcommon"), bill.getString("billno")));
                    }
                    entry.set("e_settledamt", settledAmt.add(amt));
                    entry.set("e_unsettledamt", unSettleAmt.subtract(amt));
                }
            }
            billsToSave.add(bills);
        }
        for (DynamicObject[] bills : billsToSave) {
            SaveServiceHelper.save(bills);
        }
    }
}
