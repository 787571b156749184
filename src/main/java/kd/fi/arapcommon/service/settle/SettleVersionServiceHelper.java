/*
 * Answers which settle version applies. isNewCustomerUseNewSettle reads the system config
 * isNewCustomerUseNewSettle: only "true" makes every bill use the new settlement. For older data,
 * isAllowNewSettleByOrg tells whether an org may settle bills marked with the new version: the
 * config allowNewSettleOrgIds holds the allowed org ids, comma-separated, or "all" for every org.
 */
package kd.fi.arapcommon.service.settle;

import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class SettleVersionServiceHelper {

    private static final String NEW_CUSTOMER_USE_NEW_SETTLE = "isNewCustomerUseNewSettle";
    private static final String ALLOW_NEW_SETTLE_ORG_IDS = "allowNewSettleOrgIds";

    public static boolean isNewCustomerUseNewSettle() {
        return "true".equals(StdConfig.get(NEW_CUSTOMER_USE_NEW_SETTLE));
    }

    public static boolean isAllowNewSettleByOrg(long orgId) {
        String orgIds = StdConfig.get(ALLOW_NEW_SETTLE_ORG_IDS);
        if (StringUtils.isEmpty(orgIds)) {
            return false;
        }
        for (String id : orgIds.split(",")) {
            String trimmed = id.trim();
            if ("all".equalsIgnoreCase(trimmed) || String.valueOf(orgId).equals(trimmed)) {
                return true;
            }
        }
        return false;
    }
}
