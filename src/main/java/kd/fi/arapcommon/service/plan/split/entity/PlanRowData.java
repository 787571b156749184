/*
 * One repayment plan row produced by the split: the detail group (with the row's amounts), the
 * share of the group it carries, in percent, and its due date. A row built without a rate carries
 * the whole group, 100 percent.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;

public class PlanRowData {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final DetailGroupData groupData;

    private final BigDecimal rate;

    private final Date dueDate;

    public PlanRowData(DetailGroupData groupData, Date dueDate) {
        this(groupData, HUNDRED, dueDate);
    }

    public PlanRowData(DetailGroupData groupData, BigDecimal rate, Date dueDate) {
        this.groupData = groupData;
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public DetailGroupData getGroupData() {
        return groupData;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
