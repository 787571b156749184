/* Stand-in for the ERP platform: values cached for the current thread (for the run), made by the loader on first use. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import host.Settings;

public class ThreadCache {
    public static Object get(String key, CacheLoader<?> loader, boolean cacheNull) {
        Map<String, Object> cache = Settings.state("threadCache", HashMap::new);
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Object value = loader.load();
        if (value != null || cacheNull) {
            cache.put(key, value);
        }
        return value;
    }
}
