/*
 * Reads string system parameters from the ap_stdconfig table through a cache keyed by the same
 * region, so repeated lookups skip the database. get resolves one key and getBatch resolves many
 * with a single query. For a key with no row or an empty value, both write the sentinel "NULL"
 * into the cache, so later calls return null without querying again. The boolean helpers and
 * whitelist getters build on get: a missing or empty value becomes false, or a built-in
 * comma-separated default.
 */
package kd.fi.arapcommon.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.sdk.annotation.SdkDeprecated;

public class StdConfig {

    /**
     * Serves both as the cache region and as the entity queried, so cache entries and table rows
     * share one key space.
     */
    private static final String REGION = "ap_stdconfig";

    /**
     * Comma-separated entity keys that getCtEntityKeyWhitelist returns when its parameter is unset
     * or empty; the other DEFAULT_CT constants play the same role for their own getters.
     */
    private final static String DEFAULT_CT_ENTITYKEY_WHITELIST = "ap_finapbill," +
            "ar_finarbill," +
            "ap_busbill," +
            "ar_busbill," +
            "ap_payapply," +
            "ar_invoice," +
            "ap_paidbill," +
            "ar_receivedbill," +
            "ar_baddebtlossbill," +
            "ar_revcfmbill";
    private final static String DEFAULT_CT_PREMIUM_ENTITYKEY_WHITELIST = "ap_finapbill";
    private final static String DEFAULT_CT_SETTLERECORD_ENTITY_WHITELIST = "ap_settlerecord," +
            "ar_settlerecord";
    private final static String DEFAULT_CT_OPERATEKEY_WHITELIST = "submit," +
            "unsubmit," +
            "audit," +
            "unaudit," +
            "delete," +
            "invalid";

    /**
     * 查询系统参数，优先查询缓存
     */
    @SdkDeprecated
    public static String get(String key) {
        String value = ConfigCache.get(REGION, key, String.class);
        // The check ignores case, so a cached "null" or "Null" also reads as a known-absent key; a
        // blank or missing cache entry falls through to the database.
        if (StringUtils.equalsIgnoreCase(value, "NULL")) {
            // 缓存为空，查询DB没有，返回空
            return null;
        }
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        // 没查询到缓存
        DynamicObject dy = QueryServiceHelper.queryOne(REGION, "value",
                new QFilter[]{new QFilter("key", "=", key)});
        // With no row for the key, the sentinel is cached so the next call stops at the check
        // above.
        if (ObjectUtils.isEmpty(dy)) {
            ConfigCache.put(REGION, key, "NULL");
            return null;
        }
        // 查询到，放缓存，下次就不访问库了
        value = dy.getString("value");
        if (EmptyUtils.isNotEmpty(value)) {
            ConfigCache.put(REGION, key, value);
            return value;
        }
        ConfigCache.put(REGION, key, "NULL");
        return null;
    }

    /**
     * 批量查询系统参数
     */
    public static Map<String, String> getBatch(String... keys) {
        // 批量查询
        Map<String, String> configMap = new HashMap<>(keys.length);
        Set<String> configKeySet = new HashSet<>(keys.length);
        for (String key : keys) {
            String configValue = ConfigCache.get(REGION, key, String.class);
            // Each key ends up in exactly one place: resolved from the cache into configMap, or
            // added to configKeySet for the single in-query below.
            if (StringUtils.equalsIgnoreCase(configValue, "NULL")) {
                // 缓存为空，查询DB没有，返回空
                configMap.put(key, null);
                ConfigCache.put(REGION, key, "NULL");
            } else if (StringUtils.isNotBlank(configValue)) {
                // 缓存有值，直接返回
                ConfigCache.put(REGION, key, configValue);
                configMap.put(key, configValue);
            } else {
                // 缓存没值
                configKeySet.add(key);
            }
        }

        // 没有查询到的，调用平台接口批量查询
        DynamicObjectCollection queryConfigColl = QueryServiceHelper.query(REGION, "key,value",
                new QFilter[]{new QFilter("key", "in", configKeySet)});
        // An empty result caches every queried key as absent; otherwise only the keys that came
        // back are cached and put into the map.
        if (ObjectUtils.isEmpty(queryConfigColl)) {
            // 数据库没查到，各种参数全空
            for (String key : configKeySet) {
                ConfigCache.put(REGION, key, "NULL");
                configMap.put(key, null);
            }
        } else {
            // 数据库查到了，设置缓存，返回结果
            for (DynamicObject config : queryConfigColl) {
                String key = config.getString("key");
                String value = config.getString("value");
                // An empty database value is stored the same way as a missing row, so callers see
                // null for both.
                if (EmptyUtils.isNotEmpty(value)) {
                    ConfigCache.put(REGION, key, value);
                    configMap.put(key, value);
                } else {
                    ConfigCache.put(REGION, key, "NULL");
                    configMap.put(key, null);
                }
            }
        }

        return configMap;
    }

    /**
     * 是否跳过应收应付清算相关逻辑
     */
    public static boolean skipArApLiquidation() {
        // Follows the same rule as getBooleanValue: unset or empty gives false, otherwise
        // Boolean.parseBoolean decides, so only "true" in any case enables it and "1" or "yes"
        // give false.
        String paramValue = StdConfig.get("arap_liquidation_skip");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(paramValue)) {
            return false;
        }

        return Boolean.parseBoolean(paramValue);
    }

    public static boolean isHideOldReportMenus() {
        String paramValue = StdConfig.get("hideOldReportMenus");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(paramValue)) {
            return false;
        }

        return Boolean.parseBoolean(paramValue);
    }

    /**
     * 是同一来源单据对应明细行“物料+费用类型”进行冲减（匹配）
     *
     * @return boolean 真：启用
     */
    public static boolean sameSourceWoffMatchMaterialAndExpenseType() {
        return StdConfig.getBooleanValue("same_source_woff_match_material_and_expense");
    }


    /**
     * Shared by sameSourceWoffMatchMaterialAndExpenseType; a value of "TRUE" gives true, "Y" gives
     * false, and no row gives false.
     */
    public static boolean getBooleanValue(String key) {
        String paramValue = StdConfig.get(key);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(paramValue)) {
            return false;
        }

        return Boolean.parseBoolean(paramValue);
    }

    public static String getCtEntityKeyWhitelist() {
        String value = get("ctDoOperationSync_entitykey_whitelist");
        // A configured value replaces the default list entirely rather than being merged with it.
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value) ? StdConfig.DEFAULT_CT_ENTITYKEY_WHITELIST : value;
    }

    public static String getCtPremiumEntityKeyWhitelist() {
        String value = get("ctDoPremiumOpSync_entitykey_whitelist");
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value) ? StdConfig.DEFAULT_CT_PREMIUM_ENTITYKEY_WHITELIST : value;
    }

    public static String getCtSettleRecordEntityWhitelist() {
        String value = get("ctUnSettleSync_settlerecord_entity_whitelist");
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value) ? StdConfig.DEFAULT_CT_SETTLERECORD_ENTITY_WHITELIST : value;
    }

    public static String getCtOperateKeyWhitelist() {
        String value = get("ctDoOperationSync_operatekey_whitelist");
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value) ? StdConfig.DEFAULT_CT_OPERATEKEY_WHITELIST : value;
    }
}
