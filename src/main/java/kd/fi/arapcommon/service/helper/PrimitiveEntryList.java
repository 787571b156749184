/*
 * Stores (bill id, entry id, sign byte) triples in three parallel primitive arrays that share one
 * index and one size, avoiding a boxed object per record. Records are added one at a time or
 * appended in bulk, and capacity grows as needed. Callers then filter into new lists by sign or by
 * excluded bill id, or copy index ranges and distinct bill ids into caller-supplied collections.
 */
package kd.fi.arapcommon.service.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * <p>Description:基本数据类型存储的List </p>
 */
public class PrimitiveEntryList {
    private static final int DEFAULT_CAPACITY = 10;

    /**
     * ids, entryIds and signs always have the same length and are filled up to size; slots past
     * size are unused.
     */
    private long[] ids;
    private long[] entryIds;
    private byte[] signs;
    private int size;

    public PrimitiveEntryList() {
        this(DEFAULT_CAPACITY);
    }

    public PrimitiveEntryList(int cap) {
        // Zero or negative capacities fall back to 10, so the arrays never start empty.
        int initCap = cap > 0 ? cap : DEFAULT_CAPACITY;
        this.ids = new long[initCap];
        this.entryIds = new long[initCap];
        this.signs = new byte[initCap];
        this.size = 0;
    }

    /**
     * 添加单条记录，无装箱开销
     */
    public void add(long id, long entryId, byte sign) {
        ensureCapacity(size + 1);
        ids[size] = id;
        entryIds[size] = entryId;
        signs[size] = sign;
        size++;
    }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = ids.length;
        if (minCapacity <= oldCapacity) {
            return;
        }
        // Capacity grows by half: 10 becomes 15, then 22. If the larger size is still short, as
        // can happen in append or after trim to 0, it jumps straight to minCapacity.
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }
        ids = Arrays.copyOf(ids, newCapacity);
        entryIds = Arrays.copyOf(entryIds, newCapacity);
        signs = Arrays.copyOf(signs, newCapacity);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    // 提供 getter 方法
    public long getId(int index) {
        checkIndex(index);
        return ids[index];
    }

    public long getEntryId(int index) {
        checkIndex(index);
        return entryIds[index];
    }

    public byte getSign(int index) {
        checkIndex(index);
        return signs[index];
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
    }

    /**
     * 将分区内的数据填入传入的容器中
     */
    public void collectIds(int from, int to, Set<Object> idOut, List<Object> entryIdOut) {
        // from is inclusive and to is exclusive; from equal to to copies nothing. Bill ids go into
        // a set, so duplicates collapse, while entry ids keep one element per record.
        if (from < 0 || to > size || from > to) {
            throw new IndexOutOfBoundsException("from: " + from + ", to: " + to + ", size: " + size);
        }
        for (int i = from; i < to; i++) {
            idOut.add(ids[i]);
            entryIdOut.add(entryIds[i]);
        }
    }

    /**
     * 根据符号筛选数据
     * @param positive: true表示提取正数记录，false表示提取负数记录
     * @return 过滤后的新 PrimitiveEntryList
     */
    public PrimitiveEntryList filterBySign(boolean positive) {
        // The starting capacity is a guess of half the size, with at least 10; add grows it if
        // more records match. Records whose sign is 0 are left out of both the positive and the
        // negative result.
        PrimitiveEntryList result = new PrimitiveEntryList(Math.max(size >> 1, 10)); // 预估大小
        for (int i = 0; i < size; i++) {
            byte sign = signs[i];
            if (positive && sign > 0) {
                result.add(ids[i], entryIds[i], sign);
            } else if (!positive && sign < 0) {
                result.add(ids[i], entryIds[i], sign);
            }
        }
        return result;
    }

    /**
     * 批量追加另一个 PrimitiveEntryList
     */
    public void append(PrimitiveEntryList other) {
        if (other == null || other.size == 0) {
            return;
        }
        // Grows once for the combined size, then copies the other list's filled slots after this
        // list's last record, in order.
        ensureCapacity(size + other.size);
        System.arraycopy(other.ids, 0, ids, this.size, other.size);
        System.arraycopy(other.entryIds, 0, entryIds, this.size, other.size);
        System.arraycopy(other.signs, 0, signs, this.size, other.size);
        size += other.size;
    }


    /**
     * 过滤掉在 excludeBillIds 中的单据
     */
    public PrimitiveEntryList filterExcludeBillIds(Set<Long> excludeBillIds) {
        // Records keep their original order, and the result is sized for the worst case where
        // nothing is excluded.
        PrimitiveEntryList result = new PrimitiveEntryList(size > 0 ? size : 10);
        for (int i = 0; i < size; i++) {
            if (!excludeBillIds.contains(ids[i])) {
                result.add(ids[i], entryIds[i], signs[i]);
            }
        }
        return result;
    }

    /**
     * 收集当前列表中所有不重复的单据 ID
     */
    public void collectDistinctBillIds(Set<Long> out) {
        for (int i = 0; i < size; i++) {
            out.add(ids[i]);
        }
    }

    /**
     * 释放多余的数组空间
     */
    public void trim() {
        // Shrinks the arrays to exactly size; a later add regrows them through ensureCapacity.
        if (size < ids.length) {
            ids = Arrays.copyOf(ids, size);
            entryIds = Arrays.copyOf(entryIds, size);
            signs = Arrays.copyOf(signs, size);
        }
    }
}
