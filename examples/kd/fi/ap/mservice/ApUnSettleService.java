/*
 * Example of the payables app's part: its unsettle service over the common AbstractUnSettleService. The payables
 * app is not here; this example names ap_settlerecord as the settle record entity.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.api.settle.AbstractUnSettleService;

public class ApUnSettleService extends AbstractUnSettleService {
    @Override
    public String getSettleRecordEntity() {
        return "ap_settlerecord";
    }
}
