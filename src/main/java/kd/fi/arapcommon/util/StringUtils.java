/*
 * Null-safe string checks used across the module. A string counts as empty when it is null or
 * holds only whitespace; isNull also treats the text "null" (any case) as no value, as stored or
 * passed for missing data.
 */
package kd.fi.arapcommon.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNull(String value) {
        return isEmpty(value) || "null".equalsIgnoreCase(value.trim());
    }
}
