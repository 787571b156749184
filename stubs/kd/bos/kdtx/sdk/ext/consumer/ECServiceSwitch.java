/* Stand-in for the ERP platform: whether EC distributed transactions are switched on: settings.ecServiceSwitch (off when
 * not set). */
package kd.bos.kdtx.sdk.ext.consumer;

import host.Convert;
import host.Settings;

public class ECServiceSwitch {
    public static boolean isOpened() {
        return Boolean.TRUE.equals(Convert.toBool(Settings.get("ecServiceSwitch")));
    }
}
