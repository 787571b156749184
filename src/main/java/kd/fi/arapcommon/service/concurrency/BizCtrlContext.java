/*
 * Remembers, for the current thread, which bill IDs addCtrlInTX has already put under control per
 * biz code, so that a nested call in the same transaction does not lock them again. remove forgets
 * every biz code at once; it runs when the transaction ends.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BizCtrlContext {
    private static final ThreadLocal<Map<String, Set<Long>>> CTRL_IDS = ThreadLocal.withInitial(HashMap::new);

    /**
     * The IDs under control for biz, or null when there are none.
     */
    public static Set<Long> getCtrlIds(String biz) {
        return CTRL_IDS.get().get(biz);
    }

    /**
     * Adds the IDs to those already recorded for biz.
     */
    public static void setCtrlIds(Set<Long> ids, String biz) {
        CTRL_IDS.get().computeIfAbsent(biz, k -> new HashSet<>(ids.size())).addAll(ids);
    }

    public static void remove() {
        CTRL_IDS.remove();
    }
}
