/*
 * Field checker for ap_paidbill entries that compares six payment amount fields with the source
 * tenant and reports mismatches as an opening-prepayment message naming bill number, entry row and
 * fields.
 */
package kd.fi.arapcommon.ct.helper.check;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class CtApPrepaidFieldChecker extends CtPrepaidFieldChecker {
    public CtApPrepaidFieldChecker(Set<Long> orgIds) {
        super("ap_paidbill", orgIds);
        // Drops the fields the base constructor registered from the bill model, so only the
        // amounts put below are queried and compared; their insertion order fixes the order of
        // names in the error text.
        checkedFields.clear();
        checkedFields.put("e_actamt", ResManager.loadKDString("付款金额", "CtApPrepaidFieldChecker_e_actamt", "fi-arapcommon", new Object[0]));
        checkedFields.put("e_localamt", ResManager.loadKDString("付款金额本位币", "CtApPrepaidFieldChecker_e_localamt", "fi-arapcommon", new Object[0]));
        checkedFields.put("e_lockamt", ResManager.loadKDString("已锁定金额", "CtApPrepaidFieldChecker_e_lockamt", "fi-arapcommon", new Object[0]));
        checkedFields.put("e_unlockamt", ResManager.loadKDString("未锁定金额", "CtApPrepaidFieldChecker_e_unlockamt", "fi-arapcommon", new Object[0]));
        checkedFields.put("e_settledamt", ResManager.loadKDString("已结算金额", "CtApPrepaidFieldChecker_e_settledamt", "fi-arapcommon", new Object[0]));
        checkedFields.put("e_unsettledamt", ResManager.loadKDString("未结算金额", "CtApPrepaidFieldChecker_e_unsettledamt", "fi-arapcommon", new Object[0]));
    }

    @Override
    protected String getErrorMessage(DynamicObject currentTenantBillRow, String errorFieldNames) {
        // The arguments fill %1$s with the bill number, %2$s with the entry sequence and %3$s with
        // the slash-joined field names.
        return String.format(ResManager.loadKDString("期初预付单（单据编号：%1$s）明细分录中的第%2$s行的%3$s与源租户数据不一致，请检查。",
                "CtApPrepaidFieldChecker", "fi-arapcommon", new Object[0]),
                currentTenantBillRow.getString("billno"),
                currentTenantBillRow.getInt("entry_seq"),
                errorFieldNames);
    }
}
