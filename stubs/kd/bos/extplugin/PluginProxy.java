/* Stand-in for the ERP platform: the proxy over the plug-ins registered for an SDK extension point under a scenario
 * code; the run's settings name them: "extensions": scenario code -> class names. callReplace runs every registered
 * plug-in and gives their answers in order; callReplaceIfPresent does the same, or runs the caller's own plug-in
 * when none is registered. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import host.Settings;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();
    private final T own;

    private PluginProxy(T own, Class<T> type, String scenario) {
        this.own = own;
        for (String cls : Settings.list("extensions", scenario)) {
            plugins.add(Settings.instance(cls, type));
        }
    }

    public static <T> PluginProxy<T> create(Class<T> type, String scenario) {
        return new PluginProxy<>(null, type, scenario);
    }

    public static <T> PluginProxy<T> create(T own, Class<T> type, String scenario) {
        return new PluginProxy<>(own, type, scenario);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        for (T p : plugins) {
            out.add(call.apply(p));
        }
        return out;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        if (plugins.isEmpty() && own != null) {
            List<R> out = new ArrayList<>();
            out.add(call.apply(own));
            return out;
        }
        return callReplace(call);
    }
}
