/*
 * In-process cache of configuration values, split into regions (StdConfig uses the region
 * ap_stdconfig, keyed by parameter key). put stores a value under region and key, get returns it
 * converted to the asked type, or null when nothing is cached, and remove drops one key, as
 * StdConfigUpdateOp does when a parameter changes. Putting null removes the key.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.util.TypeUtils;

/**
 * 配置缓存
 */
public class ConfigCache {

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(String region, String key, Class<T> type) {
        if (region == null || key == null) {
            return null;
        }
        Map<String, Object> values = CACHE.get(region);
        Object value = values == null ? null : values.get(key);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        return TypeUtils.castToJavaBean(value, type);
    }

    public static void put(String region, String key, Object value) {
        if (region == null || key == null) {
            return;
        }
        if (value == null) {
            remove(region, key);
            return;
        }
        CACHE.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void remove(String region, String key) {
        if (region == null || key == null) {
            return;
        }
        Map<String, Object> values = CACHE.get(region);
        if (values != null) {
            values.remove(key);
        }
    }
}
