/*
 * Batch helpers for lists: splitList hands consecutive sublists of at most batchSize elements to
 * the consumer, in order. A batch size of 0 or less means no split, so the whole list is handed
 * over once; an empty or null list hands over nothing. batchHandleCollection does the same for any
 * iterable, reading it once, so the rows of a group can be handled a batch at a time.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class CollectionUtils {

    public static <T> void splitList(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int size = batchSize <= 0 ? list.size() : batchSize;
        for (int from = 0; from < list.size(); from += size) {
            consumer.accept(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
    }

    public static <T> void batchHandleCollection(Iterable<T> items, int batchSize, Consumer<List<T>> consumer) {
        if (items == null) {
            return;
        }
        int size = batchSize <= 0 ? Integer.MAX_VALUE : batchSize;
        List<T> batch = new ArrayList<>();
        for (Iterator<T> it = items.iterator(); it.hasNext();) {
            batch.add(it.next());
            if (batch.size() == size || !it.hasNext()) {
                consumer.accept(batch);
                batch = new ArrayList<>();
            }
        }
    }
}
