/*
 * Starts and registers EC distributed transaction sessions exactly as ECServiceHelper does:
 * reentrant when the current scene code matches, combined otherwise, on the "ar" route, with
 * branch registration after begin. Sessions opened here are marked synchronous instead of
 * asynchronous.
 */
package kd.fi.arapcommon.kdtx.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.sdk.annotation.SdkDeprecated;

public class ECServiceSynHelper {
    public static void begin(String scenesCode) {
        ECSession session = (ECSession) (Object) DtxContext.getDtxSession();
        
        if (session != null && scenesCode.equals(session.getScenesCode())) {
        	ECGlobalSession.begin(scenesCode, DBRoute.of("ar"), GlobalSessionType.REENTRANT);
        } else{
        	ECGlobalSession.begin(scenesCode, DBRoute.of("ar"), GlobalSessionType.COMBINATION);
        }
        // Sessions from this helper run synchronously; this call is the only behavioural
        // difference from ECServiceHelper.begin.
        ECGlobalSession.setAsync(false);
    }

    public static void beginAndRegister(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param, String bizId) {
        begin(scenesCode);
        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
    }

    @SdkDeprecated
    public static void beginAndRegisterWithBusInfo(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param, String bizId, List<Object> businessPks) {
        begin(scenesCode);
        List<String> businessInfo = new ArrayList<>(10);
        // Each key is converted with toString, so the list must not hold null elements. Business
        // info is attached only when at least one key exists.
        if (businessPks != null && !businessPks.isEmpty()) {
            for (Object pk : businessPks) {
                businessInfo.add(pk.toString());
            }
        }

        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, businessInfo);
        ECGlobalSession.setBusinessType(scenesCode);
        if (businessInfo.size() > 0) {
            ECGlobalSession.setBusinessInfo(businessInfo);
        }

    }
}
