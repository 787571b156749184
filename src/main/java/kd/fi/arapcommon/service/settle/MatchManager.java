/*
 * Picks the matcher for a scheme: the match service the scheme names by class (a settle matcher,
 * made by name), else the core bill number strategy when the scheme settles only by
 * core bill, the contract number strategy when only by contract, the RPA scheme strategy for RPA
 * scheme settlement, the scheme field strategy for scheme settlement, and the default (amount
 * direction and, where it applies, payment dimension) otherwise. The matcher is initialised with
 * the scheme before it is returned.
 */
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.settle.match.service.ConBillNoMatcher;
import kd.fi.arapcommon.service.settle.match.service.CoreBillNoMatcher;
import kd.fi.arapcommon.service.settle.match.service.DefaultMatcher;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.service.settle.match.service.RPASchemeMatcher;
import kd.fi.arapcommon.service.settle.match.service.SchemeMatcher;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class MatchManager {

    public static ISettleMatcher getMatcher(SettleSchemeVO scheme) {
        ISettleMatcher matcher;
        if (scheme.getMatchServiceClass() != null && !scheme.getMatchServiceClass().isEmpty()) {
            matcher = newMatchService(scheme.getMatchServiceClass());
        } else if (scheme.isOnlyByCoreBill()) {
            matcher = new CoreBillNoMatcher();
        } else if (scheme.isOnlyByConBill()) {
            matcher = new ConBillNoMatcher();
        } else if (scheme.isRpaSchemeSettle()) {
            matcher = new RPASchemeMatcher();
        } else if (scheme.isSchemeSettle()) {
            matcher = new SchemeMatcher();
        } else {
            matcher = new DefaultMatcher();
        }
        matcher.init(scheme);
        return matcher;
    }

    private static ISettleMatcher newMatchService(String className) {
        try {
            return (ISettleMatcher) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("结算匹配服务“%s”无法创建。", "MatchManager_0", "fi-arapcommon"), className));
        }
    }
}
