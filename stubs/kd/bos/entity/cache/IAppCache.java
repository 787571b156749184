/* Stand-in for the ERP platform: an application's shared cache. */
package kd.bos.entity.cache;

public interface IAppCache {
    /** The value kept under key, cast to type (a ClassCastException when it holds another type); null when absent or expired. */
    <T> T get(String key, Class<T> type);

    /** Keeps value under key for timeoutSeconds. */
    void put(String key, Object value, int timeoutSeconds);
}
