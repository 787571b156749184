/*
 * Counterpart for ar_receivedbill: compares four receipt amount fields with the source tenant and
 * words mismatches as an opening-prepayment-received message.
 */
package kd.fi.arapcommon.ct.helper.check;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class CtArPrepaidFieldChecker extends CtPrepaidFieldChecker {
    public CtArPrepaidFieldChecker(Set<Long> orgIds) {
        super("ar_receivedbill", orgIds);
        // The base fields are cleared first, so unlike the payment checker no locked or unlocked
        // amounts are checked here.
        checkedFields.clear();
        checkedFields.put("e_amount", ResManager.loadKDString("收款金额", "CtArPrepaidFieldChecker_e_amount", "fi-arapcommon", new Object[0]));
        checkedFields.put("e_localamount", ResManager.loadKDString("收款金额本位币", "CtArPrepaidFieldChecker_e_localamount", "fi-arapcommon", new Object[0]));
        checkedFields.put("e_settledamt", ResManager.loadKDString("已结算金额", "CtArPrepaidFieldChecker_e_settledamt", "fi-arapcommon", new Object[0]));
        checkedFields.put("e_unsettledamt", ResManager.loadKDString("未结算金额", "CtArPrepaidFieldChecker_e_unsettledamt", "fi-arapcommon", new Object[0]));
    }

    @Override
    protected String getErrorMessage(DynamicObject currentTenantBillRow, String errorFieldNames) {
        // billno and entry_seq are columns that CtBillFieldChecker always adds to its query, so
        // every row passed in carries them.
        return String.format(ResManager.loadKDString("期初预收单（单据编号：%1$s）明细分录中的第%2$s行的%3$s与源租户数据不一致，请检查。",
                "CtArPrepaidFieldChecker", "fi-arapcommon", new Object[0]),
                currentTenantBillRow.getString("billno"),
                currentTenantBillRow.getInt("entry_seq"),
                errorFieldNames);
    }
}
