/* Stand-in for the ERP platform: the run's settings (system parameters, plug-ins per operation, rules, tenants). */
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Settings {
    private static JSONObject settings = new JSONObject();
    private static final java.util.Map<String, Object> STATE = new java.util.HashMap<>();

    private Settings() {
    }

    public static void load(JSONObject s) {
        settings = s == null ? new JSONObject() : s;
        STATE.clear();
    }

    /** State a stand-in keeps for the length of one run, made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T state(String name, java.util.function.Supplier<T> init) {
        return (T) STATE.computeIfAbsent(name, n -> init.get());
    }

    public static JSONObject all() {
        return settings;
    }

    /** The value at a path of keys, or null. */
    public static Object get(String... path) {
        Object cur = settings;
        for (String key : path) {
            if (!(cur instanceof Map)) {
                return null;
            }
            cur = ((Map<?, ?>) cur).get(key);
        }
        return cur;
    }

    public static List<String> list(String... path) {
        Object v = get(path);
        if (v instanceof JSONArray) {
            List<String> out = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                out.add(String.valueOf(o));
            }
            return out;
        }
        return v == null ? Collections.<String>emptyList() : Collections.singletonList(String.valueOf(v));
    }

    /** Creates an instance of a class that the settings name. */
    public static <T> T instance(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
