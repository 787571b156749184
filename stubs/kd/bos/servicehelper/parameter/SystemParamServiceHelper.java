/* Stand-in for the ERP platform: app parameters of an org, from the run's settings:
 * settings.appParams."<appId>"."<orgId>" = {"<key>": value, ...}. The org view type is not used. A parameter that is not
 * set gives null; an org with no parameters of the app gives a null map. */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Settings;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    /** A copy of all parameters of the app for the org, or null. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Object values = Settings.get("appParams", param.getAppId(), String.valueOf(param.getOrgId()));
        if (!(values instanceof Map)) {
            return null;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) values).entrySet()) {
            copy.put(String.valueOf(e.getKey()), e.getValue());
        }
        return copy;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return Settings.get("appParams", param.getAppId(), String.valueOf(param.getOrgId()), key);
    }
}
