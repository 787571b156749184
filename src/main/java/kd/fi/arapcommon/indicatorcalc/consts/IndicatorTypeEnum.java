/*
 * Turns a period string into a DateRange whose bounds are midnights in the JVM default time zone.
 * The same period string can therefore map to different instants on servers set to different
 * zones.
 */
package kd.fi.arapcommon.indicatorcalc.consts;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;

import kd.fi.arapcommon.indicatorcalc.DateRange;

public enum IndicatorTypeEnum {

	// 按年
	TYPE_YEAR {
		@Override
		public DateRange getPeriodDate(String period) {
			// A non-numeric period throws NumberFormatException. For period Y the range runs from
			// January 1 of Y at 00:00 up to January 1 of Y+1 at 00:00.
			int year = Integer.parseInt(period);
			LocalDateTime firstDay = LocalDate.of(year, 1, 1).atStartOfDay();
			LocalDateTime lastDay = LocalDate.of(year + 1, 1, 1).atStartOfDay();
			Date startDate = Date.from(firstDay.atZone(ZoneId.systemDefault()).toInstant());
			Date endDate = Date.from(lastDay.atZone(ZoneId.systemDefault()).toInstant());
			return new DateRange(period, startDate, endDate);
		}
	},
	// 按月
	TYPE_MONTH {
		@Override
		public DateRange getPeriodDate(String period) {
			// Only a four-digit year, a hyphen and a two-digit month parse; any other form throws
			// DateTimeParseException. For month 12, plusMonths rolls the end over into January of
			// the next year.
			YearMonth yearMonth = YearMonth.parse(period);
			// 获取当月的第一天 00:00
			LocalDateTime firstDay = yearMonth.atDay(1).atStartOfDay();
			// 获取下个月的第一天 00:00
			LocalDateTime firstDayOfNextMonth = yearMonth.plusMonths(1).atDay(1).atStartOfDay();
			Date startDate = Date.from(firstDay.atZone(ZoneId.systemDefault()).toInstant());
			Date endDate = Date.from(firstDayOfNextMonth.atZone(ZoneId.systemDefault()).toInstant());
			return new DateRange(period, startDate, endDate);
		}
	},
	NO_TYPE {
		@Override
		public DateRange getPeriodDate(String period) {
			// Both bounds stay null, and only the period string is carried through.
			return new DateRange(period, null, null);
		}
	},

	;

	/**
	 * 通过期间编号 获取期间开始和结束时间，不包含结束时间
	 */
	public abstract DateRange getPeriodDate(String period);
}
