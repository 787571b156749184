/*
 * Static helpers for the kdtx EC distributed transaction. begin opens a global session on the "ar"
 * route, reentrant when the current session has the same scene code and combined otherwise, and
 * marks it asynchronous. The register variants must run after begin in the same context, which is
 * why they call it first. The load methods query which business ids still have unfinished
 * transactions. The is*Opened flags combine the global EC switch with per-feature configuration
 * keys.
 */
package kd.fi.arapcommon.kdtx.ec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ECServiceHelper {
    public static void begin(String scenesCode) {
        // The current session may be null when no distributed transaction is active; scenesCode
        // must not be null, because equals is called on it.
        ECSession session = (ECSession) (Object) DtxContext.getDtxSession();
        
        if (session != null && scenesCode.equals(session.getScenesCode())) {
        	ECGlobalSession.begin(scenesCode, DBRoute.of("ar"), GlobalSessionType.REENTRANT);
        } else{
        	ECGlobalSession.begin(scenesCode, DBRoute.of("ar"), GlobalSessionType.COMBINATION);
        }
        // Every session started through this helper runs asynchronously; ECServiceSynHelper is the
        // same except that it sets async to false.
        ECGlobalSession.setAsync(true);
    }

    public static void beginAndRegister(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param, String bizId) {
        begin(scenesCode);
        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
    }

    @SdkDeprecated
    public static void beginAndRegisterWithBusInfo(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param, String bizId, List<Object> businessPks) {
        begin(scenesCode);
        List<String> businessInfo = new ArrayList<>(10);
        // Each primary key is turned into a string with toString, so a null element would throw. A
        // null or empty list gives an empty businessInfo.
        if (businessPks != null && !businessPks.isEmpty()) {
            for (Object pk : businessPks) {
                businessInfo.add(pk.toString());
            }
        }

        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, businessInfo);
        // The scene code doubles as the business type, and business info is only attached when at
        // least one key was given.
        ECGlobalSession.setBusinessType(scenesCode);
        if (businessInfo.size() > 0) {
            ECGlobalSession.setBusinessInfo(businessInfo);
        }

    }

    public static Set<String> loadAllUnfinishedTxAndVerifyBillId(String entityName, List<String> businessIds) {
        if (!StringUtils.isEmpty(entityName) && !ObjectUtils.isEmpty(businessIds)) {
            List<String> tempBusinessIds = new ArrayList<>(32);
            for (String businessId : businessIds) {
                tempBusinessIds.add(businessId);
                // Each id is checked both bare and with an entity prefix. Example: entity "E" and
                // ids ["1"] give ["1", "E#1"], so the returned set can hold either form.
                tempBusinessIds.add(entityName + "#" + businessId);
            }

            Map<String, Set<String>> unFinishedTxInfoMap = loadAllUnfinishedTxInfoMap(tempBusinessIds);
            // Returns the key set of the inverted map, that is, the ids that have at least one
            // unfinished transaction.
            return unFinishedTxInfoMap.keySet();
        } else {
            return new HashSet<>(2);
        }
    }

    public static Set<String> loadAllUnfinishedTxBillId(List<String> businessIds) {
        if (ObjectUtils.isEmpty(businessIds)) {
            return new HashSet<>(2);
        } else {
            Map<String, Set<String>> unFinishedTxInfoMap = loadAllUnfinishedTxInfoMap(businessIds);
            return unFinishedTxInfoMap.keySet();
        }
    }

    public static Map<String, Set<String>> loadAllUnfinishedTxInfoMap(List<String> businessIds) {
        if (ObjectUtils.isEmpty(businessIds)) {
            return new HashMap<>(8);
        } else {
            Map<String, Set<String>> unFinishedTxInfoMap = new HashMap<>(64);
            Map<String, List<String>> unfinishedTxBusinessInfo = TxCheckUtil.loadUnfinishedTxBusinessInfo(businessIds);
            // An empty result from TxCheckUtil gives an empty map rather than null.
            if (ObjectUtils.isEmpty(unfinishedTxBusinessInfo)) {
                return unFinishedTxInfoMap;
            } else {
                // Turns the map from transaction number to bill ids into one from bill id to
                // transaction numbers. Example: {"T1":["1","2"],"T2":["1"]} becomes
                // {"1":{"T1","T2"},"2":{"T1"}}.
                for (Map.Entry<String, List<String>> entrySet : unfinishedTxBusinessInfo.entrySet()) {
                    List<String> billIds = entrySet.getValue();
                    String txBizNo = entrySet.getKey();
                    for (String billId : billIds) {
                        Set<String> txBizNos = unFinishedTxInfoMap.getOrDefault(billId, new HashSet<>(8));
                        txBizNos.add(txBizNo);
                        // The put is needed because getOrDefault hands back a new set that is not
                        // yet stored in the map.
                        unFinishedTxInfoMap.put(billId, txBizNos);
                    }
                }

                return unFinishedTxInfoMap;
            }
        }
    }

    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        if (!StringUtils.isEmpty(businessType) && !ObjectUtils.isEmpty(businessIds)) {
            List<String> unFinishedIds = TxCheckUtil.loadUnfinishedTx(businessType, businessIds);
            return unFinishedIds;
        } else {
            return new ArrayList<>(1);
        }
    }

    public static List<String> loadUnfinishedTx(String businessType, Set<Long> businessIds) {
        if (!StringUtils.isEmpty(businessType) && !ObjectUtils.isEmpty(businessIds)) {
            // Converts the Long ids to strings and reuses the String overload, which does the same
            // empty checks.
            List<String> businessIdList = new ArrayList<>(businessIds.size());
            for (Long businessId : businessIds) {
                businessIdList.add(businessId.toString());
            }

            return loadUnfinishedTx(businessType, businessIdList);
        } else {
            return new ArrayList<>(1);
        }
    }

    public static boolean isVerifyImOpened() {
        // False whenever the EC switch is off. Otherwise the feature is on for any value other
        // than the exact string "false"; the same holds for verifycal and settlewborderandcon.
        return !ECServiceSwitch.isOpened() ? false : !"false".equals(StdConfig.get("verifyim_ec_enable"));
    }

    public static boolean isVerifyCalOpened() {
        return !ECServiceSwitch.isOpened() ? false : !"false".equals(StdConfig.get("verifycal_ec_enable"));
    }

    public static boolean isSettleWbOrderOpened() {
        // Unlike the other flags, this one stays off unless the configured value is exactly
        // "true".
        return !ECServiceSwitch.isOpened() ? false : "true".equals(StdConfig.get("settlewborder_ec_enable"));
    }

    public static boolean isSettleWbOrderAndConOpened() {
        return !ECServiceSwitch.isOpened() ? false : !"false".equals(StdConfig.get("settlewborderandcon_ec_enable"));
    }
}
