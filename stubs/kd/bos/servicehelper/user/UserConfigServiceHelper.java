/* Stand-in for the ERP platform: settings a user keeps, by key: those of settings.userConfig."<userId>" at the start
 * of a run, then what the run stores. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import host.Settings;

public class UserConfigServiceHelper {
    private static Map<String, String> saved() {
        return Settings.state("userConfig", HashMap::new);
    }

    public static String getSetting(long userId, String key) {
        String k = userId + "/" + key;
        if (saved().containsKey(k)) {
            return saved().get(k);
        }
        Object v = Settings.get("userConfig", String.valueOf(userId), key);
        return v == null ? null : v instanceof String ? (String) v : com.alibaba.fastjson.JSON.toJSONString(v);
    }

    public static boolean setSetting(long userId, String key, String value) {
        saved().put(userId + "/" + key, value);
        return true;
    }
}
