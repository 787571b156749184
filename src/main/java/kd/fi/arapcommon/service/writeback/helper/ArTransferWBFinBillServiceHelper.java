/*
 * Writes a transfer-generated receivable bill back to the receivable bills it was transferred
 * from: each of its entries locks its amount (e_recamount) on the source entry named by e_srcid
 * and e_srcentryid, moving it from the unlocked to the locked amount. inverseWriteBack releases
 * what a stored copy of the transfer bill had locked, directWriteBack locks for the bills as they
 * are now; both save the source bills they change.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 转移应收单回写源财务应收单（锁定金额）
 */
public class ArTransferWBFinBillServiceHelper {

    /**
     * 反写：释放转移单原来锁定的源单金额
     */
    public static void inverseWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        writeBack(sourceBills, transferBills, false);
    }

    /**
     * 回写：按转移单当前分录锁定源单金额
     */
    public static void directWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        writeBack(sourceBills, transferBills, true);
    }

    private static void writeBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills, boolean lock) {
        if (sourceBills == null || sourceBills.length == 0 || transferBills == null || transferBills.isEmpty()) {
            return;
        }
        // 源单分录id -> (源单, 源单分录)
        Map<Long, DynamicObject> srcEntryById = new HashMap<>(16);
        Map<Long, DynamicObject> srcBillByEntryId = new HashMap<>(16);
        for (DynamicObject sourceBill : sourceBills) {
            for (DynamicObject entry : sourceBill.getDynamicObjectCollection("entry")) {
                srcEntryById.put(entry.getLong("id"), entry);
                srcBillByEntryId.put(entry.getLong("id"), sourceBill);
            }
        }
        List<DynamicObject> changed = new ArrayList<>(sourceBills.length);
        for (DynamicObject transferBill : transferBills) {
            for (DynamicObject entry : transferBill.getDynamicObjectCollection("entry")) {
                DynamicObject srcEntry = srcEntryById.get(entry.getLong("e_srcentryid"));
                DynamicObject srcBill = srcBillByEntryId.get(entry.getLong("e_srcentryid"));
                if (srcEntry == null || srcBill.getLong("id") != entry.getLong("e_srcid")) {
                    continue;
                }
                BigDecimal amt = entry.getBigDecimal("e_recamount");
                if (amt == null || amt.signum() == 0) {
                    continue;
                }
                BigDecimal lockedAmt = zeroIfNull(srcEntry.getBigDecimal("e_lockedamt"));
                BigDecimal unlockAmt = zeroIfNull(srcEntry.getBigDecimal("e_unlockamt"));
                srcEntry.set("e_lockedamt", lock ? lockedAmt.add(amt) : lockedAmt.subtract(amt));
                srcEntry.set("e_unlockamt", lock ? unlockAmt.subtract(amt) : unlockAmt.add(amt));
                if (!changed.contains(srcBill)) {
                    changed.add(srcBill);
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
