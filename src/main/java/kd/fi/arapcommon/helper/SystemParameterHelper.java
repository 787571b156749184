/*
 * Reads the receivable (AR) and payable (AP) app parameters of a settlement org. Each read builds
 * an AppParam for the AR or AP app and the org, on the accounting org view, and loads the value
 * from the parameter cache; a parameter that is not set comes back as null. The boolean getters
 * treat null as false. batchGetAppParameter gives one entry per org asked for, null where the
 * org has no value. isPlanSettle reads the settle mode ar_003/ap_003, where 2 means settlement
 * by payment plan and a missing value means the default mode 1.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应收应付系统参数助手类
 */
public class SystemParameterHelper {
    // 应付服务应用ID
    private static final String AP_APPID = "+HKZHSKFXOX";
    // 应收服务应用ID
    private static final String AR_APPID = "/BBRH+122=39";

    /**
     * 获取组织的应收参数
     */
    public static Object getARAppParameter(Long orgId, String paramKey) {
        return getAppParameter(true, orgId, paramKey);
    }

    /**
     * 获取组织的应付参数
     */
    public static Object getAPAppParameter(Long orgId, String paramKey) {
        return getAppParameter(false, orgId, paramKey);
    }

    public static boolean getARBooleanParam(Long orgId, String paramKey) {
        return toBoolean(getARAppParameter(orgId, paramKey));
    }

    public static boolean getAPBooleanParam(Long orgId, String paramKey) {
        return toBoolean(getAPAppParameter(orgId, paramKey));
    }

    /**
     * 批量获取多个组织的同一参数
     *
     * @param isAr     是否应收
     * @param orgIds   组织
     * @param paramKey 参数
     * @return key为组织ID，value为参数值（未设置时为null）
     */
    public static Map<Long, Object> batchGetAppParameter(boolean isAr, List<Long> orgIds, String paramKey) {
        Map<Long, Object> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            result.put(orgId, getAppParameter(isAr, orgId, paramKey));
        }
        return result;
    }

    /**
     * 是否启用按计划结算（参数 ar_003/ap_003 为2）
     */
    public static boolean isPlanSettle(Long orgId, boolean isAr) {
        Object value = getAppParameter(isAr, orgId, isAr ? "ar_003" : "ap_003");
        return value != null && Integer.parseInt(value.toString()) == 2;
    }

    private static Object getAppParameter(boolean isAr, Long orgId, String paramKey) {
        AppParam appParam = new AppParam(isAr ? AR_APPID : AP_APPID, orgId);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
