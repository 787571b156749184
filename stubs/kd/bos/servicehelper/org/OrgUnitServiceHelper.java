/* Stand-in for the ERP platform: the org tree. The root org is the run's settings.rootOrgId (0 when not set). */
package kd.bos.servicehelper.org;

import host.Convert;
import host.Settings;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        Long id = Convert.toLong(Settings.get("rootOrgId"));
        return id == null ? 0L : id;
    }
}
