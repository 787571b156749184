/* Stand-in for the ERP platform: licences of an app for a business object. Licence checks in the stand-in always refuse. */
package kd.bos.servicehelper.license;

import host.Calls;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityName) {
        Calls.record("checkLicense", "app", appId, "entity", entityName, "hasLicense", false);
        return new LicenseCheckResult(Boolean.FALSE, "no licence in the stand-in: " + appId + " " + entityName);
    }
}
