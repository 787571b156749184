/*
 * One installment of a payment condition or an order's payment plan: the share of the amount, in
 * percent, and the date it falls due.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;

public class ConditionInfo {

    /**
     * 比例（%）
     */
    private final BigDecimal rate;

    /**
     * 到期日
     */
    private final Date dueDate;

    public ConditionInfo(BigDecimal rate, Date dueDate) {
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
