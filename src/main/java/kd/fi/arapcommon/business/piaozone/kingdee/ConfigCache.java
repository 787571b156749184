/*
 * Cache of configuration values, split into regions (StdConfig uses the region ap_stdconfig,
 * keyed by parameter key), kept in the application's shared cache. put stores a value under
 * region and key, get returns it converted to the asked type, or null when nothing is cached, and
 * remove drops one key, as StdConfigUpdateOp does when a parameter changes. Putting null removes
 * the key.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 配置缓存
 */
public class ConfigCache {

    private static final String CACHE_KEY = "arapcommon_configcache";

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Map<String, Object>> cache() {
        IAppCache appCache = AppCache.get("ap");
        Map<String, Map<String, Object>> regions = appCache.get(CACHE_KEY, Map.class);
        if (regions == null) {
            regions = new ConcurrentHashMap<>();
            appCache.put(CACHE_KEY, regions, Integer.MAX_VALUE);
        }
        return regions;
    }

    public static <T> T get(String region, String key, Class<T> type) {
        if (region == null || key == null) {
            return null;
        }
        Map<String, Object> values = cache().get(region);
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
        cache().computeIfAbsent(region, r -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void remove(String region, String key) {
        if (region == null || key == null) {
            return;
        }
        Map<String, Object> values = cache().get(region);
        if (values != null) {
            values.remove(key);
        }
    }
}
