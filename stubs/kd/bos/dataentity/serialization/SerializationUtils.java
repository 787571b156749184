/* Stand-in for the ERP platform: JSON serialization of plain objects, done with fastjson. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == java.util.Map.class) {
            // a map comes back as the platform's plain collections: LinkedHashMap and ArrayList, in document order, whole numbers
            // as longs
            return type.cast(plain(JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField)));
        }
        if (type == List.class) {
            // a list comes back as plain collections too, its whole numbers (ids, mostly) as longs
            return type.cast(plain(JSON.parseArray(json)));
        }
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object v) {
        if (v instanceof java.util.Map) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new java.util.ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    /** The element type is given as a class (a raw Map.class for maps), the list's type comes from the caller. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        if (type == java.util.Map.class) {
            return (List<T>) plain(JSON.parseArray(json));
        }
        return (List<T>) JSON.parseArray(json, type);
    }
}
