/* Stand-in for the ERP platform: gray-release licence items. Licence checks in the stand-in always refuse. */
package kd.bos.servicehelper.license;

import host.Calls;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseGrayServiceHelper {
    public static LicenseCheckResult checkGrayLicense(String item) {
        Calls.record("checkGrayLicense", "item", item, "hasLicense", false);
        return new LicenseCheckResult(Boolean.FALSE, "no licence in the stand-in: " + item);
    }
}
