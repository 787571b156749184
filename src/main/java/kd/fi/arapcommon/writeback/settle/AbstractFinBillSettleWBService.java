/*
 * Writes settlement back onto finance bills (payable ap_finapbill, receivable ar_finarbill): each
 * settled amount is added to the settled amount and taken from the unsettled amount of the row it
 * names, a detail row or a payment/receipt plan row (found by id on the bill), of the rows of the
 * bill's other entry (plan rows for a detail row, detail rows for a plan row, in their order) and
 * of the bill head. Amounts carry the bill's own sign, so a reversed (negative) record gives the amount back.
 * writeBack takes records whose main bill is of the service's entity, by main bill, main entry
 * and total settle amount; writeBackAsst takes record entries, by bill, bill entry and settle
 * amount. Rows of other entities are left to their own services. A settlement larger than what
 * the row has left unsettled, or a reversal larger than it has settled, fails before anything is
 * saved. A row left with more unlocked than unsettled has the rest locked (scheme settlement takes the unlocked
 * amount as open).
 */
package kd.fi.arapcommon.writeback.settle;

import java.math.BigDecimal;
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

public abstract class AbstractFinBillSettleWBService {

    private static final String PLAN = "planentity";
    private static final String PLAN_SETTLED = "plansettledamt";
    private static final String PLAN_UNSETTLED = "unplansettleamt";

    /** The finance bill entity this service writes back. */
    protected abstract String getEntity();

    /** The bill's detail entry and its settled and unsettled amount fields. */
    protected abstract String[] getDetailFields();

    public void writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        Map<Long, Map<Long, BigDecimal>> billAmts = new HashMap<>(8);
        for (SettleRecordVO vo : voList) {
            add(billAmts, vo.getBillEntity(), vo.getMainBillId(), vo.getMainBillEntryId(), vo.getTotalSettleAmt());
        }
        writeBackBills(billAmts);
    }

    public void writeBackAsst(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        Map<Long, Map<Long, BigDecimal>> billAmts = new HashMap<>(8);
        for (SettleRecordEntryVO vo : entryList) {
            add(billAmts, vo.getBillEntity(), vo.getBillId(), vo.getBillEntryId(), vo.getSettleAmt());
        }
        writeBackBills(billAmts);
    }

    private void add(Map<Long, Map<Long, BigDecimal>> billAmts, String entity, long billId, long entryId, BigDecimal amt) {
        if (!getEntity().equals(entity) || amt == null) {
            return;
        }
        billAmts.computeIfAbsent(billId, k -> new HashMap<>(8)).merge(entryId, amt, BigDecimal::add);
    }

    private void writeBackBills(Map<Long, Map<Long, BigDecimal>> billAmts) {
        if (billAmts.isEmpty()) {
            return;
        }
        String[] detail = getDetailFields();
        String selector = "id,billno,settleamount,unsettleamount," + detail[0] + ".id," + detail[0] + "." + detail[1] + ","
                + detail[0] + "." + detail[2] + "," + PLAN + ".id," + PLAN + "." + PLAN_SETTLED + "," + PLAN + "." + PLAN_UNSETTLED
                + "," + detail[0] + "." + String.join("," + detail[0] + ".", lockKeys(detail[1]))
                + "," + PLAN + "." + String.join("," + PLAN + ".", lockKeys(PLAN_SETTLED));
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntity(), selector,
                new QFilter[]{new QFilter("id", "in", billAmts.keySet())});
        for (DynamicObject bill : bills) {
            BigDecimal billAmt = BigDecimal.ZERO;
            for (Map.Entry<Long, BigDecimal> entryAmt : billAmts.get(bill.getLong("id")).entrySet()) {
                BigDecimal amt = entryAmt.getValue();
                if (amt.signum() == 0) {
                    continue;
                }
                if (writeRow(bill, detail[0], detail[1], detail[2], entryAmt.getKey(), amt)) {
                    spread(bill, PLAN, PLAN_SETTLED, PLAN_UNSETTLED, amt);
                } else if (writeRow(bill, PLAN, PLAN_SETTLED, PLAN_UNSETTLED, entryAmt.getKey(), amt)) {
                    spread(bill, detail[0], detail[1], detail[2], amt);
                } else {
                    continue;
                }
                billAmt = billAmt.add(amt);
            }
            bill.set("settleamount", bill.getBigDecimal("settleamount").add(billAmt));
            bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").subtract(billAmt));
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Carries an amount written on a row of one entry over the rows of the bill's other entry
     * (detail rows for a plan row, plan rows for a detail row), row by row in their order, each
     * taking what it has left to settle (or, for a reversal, what it has settled).
     */
    private void spread(DynamicObject bill, String entryKey, String settledKey, String unSettledKey, BigDecimal amt) {
        BigDecimal left = amt;
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            if (left.signum() == 0) {
                return;
            }
            BigDecimal settledAmt = entry.getBigDecimal(settledKey);
            BigDecimal unSettleAmt = entry.getBigDecimal(unSettledKey);
            int entrySign = settledAmt.add(unSettleAmt).signum();
            BigDecimal room = left.signum() == entrySign ? unSettleAmt : settledAmt.negate();
            if (entrySign == 0 || room.signum() != left.signum()) {
                continue;
            }
            BigDecimal cur = left.abs().compareTo(room.abs()) > 0 ? room : left;
            entry.set(settledKey, settledAmt.add(cur));
            entry.set(unSettledKey, unSettleAmt.subtract(cur));
            lockSettled(entry, settledKey, unSettleAmt.subtract(cur));
            left = left.subtract(cur);
        }
    }

    private boolean writeRow(DynamicObject bill, String entryKey, String settledKey, String unSettledKey, long entryId, BigDecimal amt) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            if (entry.getLong("id") != entryId) {
                continue;
            }
            BigDecimal settledAmt = entry.getBigDecimal(settledKey);
            BigDecimal unSettleAmt = entry.getBigDecimal(unSettledKey);
            // The row's sign is that of settled plus unsettled; an amount of that sign settles
            // and may not exceed the unsettled amount, one of the other sign reverses and may not
            // exceed the settled amount.
            int entrySign = settledAmt.add(unSettleAmt).signum();
            BigDecimal limit = amt.signum() == entrySign ? unSettleAmt : settledAmt;
            if (entrySign == 0 || amt.abs().compareTo(limit.abs()) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的本次结算金额超出了分录可结算的金额。",
                        "FinBillSettleWBService_0", "fi-arapcommon"), bill.getString("billno")));
            }
            entry.set(settledKey, settledAmt.add(amt));
            entry.set(unSettledKey, unSettleAmt.subtract(amt));
            lockSettled(entry, settledKey, unSettleAmt.subtract(amt));
            return true;
        }
        return false;
    }

    /** The locked and unlocked amount fields beside a row's settled amount field. */
    private static String[] lockKeys(String settledKey) {
        if (PLAN_SETTLED.equals(settledKey)) {
            return new String[]{"planlockedamt", "unplanlockamt"};
        }
        String prefix = settledKey.startsWith("e_") ? "e_" : "";
        return new String[]{prefix + "lockedamt", prefix + "unlockamt"};
    }

    /**
     * What is settled is locked: scheme settlement takes a row's unlocked amount as open, so a settlement leaves the
     * row no more unlocked than it has left unsettled, the rest moving to its locked amount.
     */
    private static void lockSettled(DynamicObject entry, String settledKey, BigDecimal unSettleAmt) {
        String[] keys = lockKeys(settledKey);
        BigDecimal unLockAmt = entry.getBigDecimal(keys[1]);
        BigDecimal excess = unLockAmt == null ? BigDecimal.ZERO : unLockAmt.subtract(unSettleAmt);
        if (excess.signum() != 0 && excess.signum() == unLockAmt.signum()) {
            BigDecimal lockedAmt = entry.getBigDecimal(keys[0]);
            entry.set(keys[1], unSettleAmt);
            entry.set(keys[0], (lockedAmt == null ? BigDecimal.ZERO : lockedAmt).add(excess));
        }
    }
}
