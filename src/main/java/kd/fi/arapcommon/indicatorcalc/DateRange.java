/*
 * One indicator period: the period string and the half-open date range [startDate, endDate) it
 * covers. Both dates are null for indicators that have no year or month period.
 */
package kd.fi.arapcommon.indicatorcalc;

import java.util.Date;

public class DateRange {

	private final String period;

	private final Date startDate;

	private final Date endDate;

	public DateRange(String period, Date startDate, Date endDate) {
		this.period = period;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public String getPeriod() {
		return period;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
