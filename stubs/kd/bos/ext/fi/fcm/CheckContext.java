/* Stand-in for the ERP platform: what a period-close check item is asked about: organization, app, period. */
package kd.bos.ext.fi.fcm;

import java.util.Date;

public class CheckContext {
    private final Long orgId;
    private final String bizAppId;
    private final String checkItemId;
    private final Long periodId;
    private final Date periodStartDate;
    private final Date periodEndDate;

    public CheckContext(Long orgId, String bizAppId, String checkItemId, Long periodId, Date periodStartDate, Date periodEndDate) {
        this.orgId = orgId;
        this.bizAppId = bizAppId;
        this.checkItemId = checkItemId;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }
}
