package kd.fi.arapcommon.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Licence check of the receivables/payables value-added suite: whether the app holds a licence for the
 * business object, as the platform's licence service answers.
 */
public class ArApLicenseServiceHelper {
    public static LicenseCheckResult check(String appId, String entityName) {
        return LicenseServiceHelper.checkByAppAndBizObj(appId, entityName);
    }
}
