/* Stand-in for the ERP platform: makes the value a cache lacks. */
package kd.bos.cache;

public interface CacheLoader<T> {
    T load();
}
