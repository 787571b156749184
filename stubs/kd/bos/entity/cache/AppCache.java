/* Stand-in for the ERP platform: per-application caches, in-process maps with expiry, kept for one run. */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {
    public static synchronized IAppCache get(String appId) {
        return host.Settings.state("appCaches", HashMap<String, IAppCache>::new).computeIfAbsent(appId, k -> new MapCache());
    }

    private static class MapCache implements IAppCache {
        private final Map<String, Object[]> values = new HashMap<>();

        @Override
        public synchronized <T> T get(String key, Class<T> type) {
            Object[] v = values.get(key);
            if (v == null) {
                return null;
            }
            if ((Long) v[1] < System.currentTimeMillis()) {
                values.remove(key);
                return null;
            }
            return type.cast(v[0]);
        }

        @Override
        public synchronized void put(String key, Object value, int timeoutSeconds) {
            values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }
    }
}
