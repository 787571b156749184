/*
 * Amount direction rule. Most relations settle rows whose unsettled amounts have the same sign (a
 * payable against a payment, a receivable against a receipt); self settlement and the ARPAYSETTLE
 * and APRECSETTLE relations settle rows of opposite signs, as in
 * CommonSettleServiceHelper.isSameDirection. A row with nothing left to settle never matches.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class AmtDirectionMatch implements ISettleMatch {

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
        int mainSign = main.getEntryUnSettleAmt().signum();
        int asstSign = asst.getEntryUnSettleAmt().signum();
        if (mainSign == 0 || asstSign == 0) {
            return false;
        }
        String settleRelation = scheme.getSettleRelation();
        boolean sameDirection = !scheme.isSettleSelf()
                && !SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)
                && !SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation);
        return sameDirection ? mainSign == asstSign : mainSign != asstSign;
    }
}
