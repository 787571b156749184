/* Stand-in for the ERP platform: array helpers. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    /** A new array holding the first array's items then the others'; a null array counts as empty. */
    @SafeVarargs
    public static <T> T[] addAll(T[] array, T... others) {
        if (array == null) {
            return others == null ? null : others.clone();
        }
        if (others == null) {
            return array.clone();
        }
        T[] joined = Arrays.copyOf(array, array.length + others.length);
        System.arraycopy(others, 0, joined, array.length, others.length);
        return joined;
    }
}
