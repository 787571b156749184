/*
 * Date helpers for bill, period and report code. getDataFormat moves a date to the start
 * (00:00:00.000) or the end (23:59:59.999) of its day, so a day can bound a query on both sides;
 * truncateDate gives the start of the day. getLastDay and getNextDay move a date back or forward
 * by whole days, keeping its time. getDiffDaysIgnoreTime, compareTo and isSameDay compare
 * calendar days in the default time zone and ignore the time of day. formatString and parseDate
 * use the given SimpleDateFormat pattern.
 */
package kd.fi.arapcommon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 日期格式化为字符串
     *
     * @param date    日期，为空时返回null
     * @param pattern 格式，如 yyyy-MM-dd
     */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 字符串按格式转为日期，格式不符时抛出异常
     */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期[%1$s]不符合格式%2$s。", "DateUtils_0", "fi-arapcommon", new Object[0]), text, pattern));
        }
    }

    /**
     * 取日期当天的开始或结束时间
     *
     * @param date    日期，为空时返回null
     * @param isBegin true：当天 00:00:00.000；false：当天 23:59:59.999
     */
    public static Date getDataFormat(Date date, boolean isBegin) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        cal.set(Calendar.MINUTE, isBegin ? 0 : 59);
        cal.set(Calendar.SECOND, isBegin ? 0 : 59);
        cal.set(Calendar.MILLISECOND, isBegin ? 0 : 999);
        return cal.getTime();
    }

    /**
     * 时分秒清零
     */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /**
     * 往前推若干天，时分秒不变
     */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /**
     * 往后推若干天（负数往前推），时分秒不变
     */
    public static Date getNextDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * 忽略时分秒的相差天数：endDate 减 beginDate，endDate 在后时为正
     */
    public static int getDiffDaysIgnoreTime(Date beginDate, Date endDate) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(beginDate), toLocalDate(endDate));
    }

    /**
     * 忽略时分秒比较两个日期：date1 在前为负数，同一天为0，在后为正数
     */
    public static int compareTo(Date date1, Date date2) {
        return toLocalDate(date1).compareTo(toLocalDate(date2));
    }

    /**
     * 是否同一天，任一为空时返回false
     */
    public static boolean isSameDay(Date date1, Date date2) {
        return date1 != null && date2 != null && toLocalDate(date1).equals(toLocalDate(date2));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
