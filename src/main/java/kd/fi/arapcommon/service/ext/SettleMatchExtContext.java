/*
 * Keeps, for the current thread, the plug-in proxy of the settle match extension point while one
 * settle record build runs, so that it is made once per build and not once per pair of rows; the
 * builder removes it when the build ends.
 */
package kd.fi.arapcommon.service.ext;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.fi.ap.extpoint.settle.ISettleMatchExt;

public class SettleMatchExtContext {
    private static final ThreadLocal<PluginProxy<ISettleMatchExt>> SETTLE_MATCH_EXT = new ThreadLocal<>();

    public static PluginProxy<ISettleMatchExt> getSettleMatchExt() {
        return SETTLE_MATCH_EXT.get();
    }

    public static void setSettleMatchExt(PluginProxy<ISettleMatchExt> pluginProxy) {
        SETTLE_MATCH_EXT.set(pluginProxy);
    }

    public static void remove() {
        SETTLE_MATCH_EXT.remove();
    }
}
