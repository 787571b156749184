/* Stand-in for the ERP platform: calls a service of another app. The host records each call and answers it in-process:
 * by the class that settings.services."<app>.<service>" names (a service of this module or an example), calling the
 * method of the same name; else with the reply the scenario gives under settings.replies."<app>.<service>.<method>"
 * (the other app's part); else null. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import host.Calls;
import host.Settings;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        Calls.record("invokeBizService", "service", app + "." + service + "." + method, "params", params);
        String cls = (String) Settings.get("services", app + "." + service);
        if (cls != null) {
            Object target = Settings.instance(cls, Object.class);
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                    try {
                        return m.invoke(target, params);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            throw new IllegalStateException("no method " + method + " on " + cls);
        }
        return Settings.get("replies", app + "." + service + "." + method);
    }
}
