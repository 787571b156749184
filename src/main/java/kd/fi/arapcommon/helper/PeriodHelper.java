/*
 * Looks up and compares accounting periods stored in bd_period, keyed by an organisation's period
 * type, through the platform's cached business-data loads. Most lookups start from
 * getPeriodTypeId, which turns an organisation id into a period type id, then filter periods by
 * that type together with a date range, a year and number, or the adjustment flag. Next and
 * previous periods are found by arithmetic on year and period number followed by a fresh lookup,
 * while getPreviousPeriod instead queries for the latest earlier period. The comparison methods
 * order periods by year, then number, without looking at period type or id. The class holds no
 * state and every method is static.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.botp.helper.SystemStatusCtrolHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class PeriodHelper {

    /**
     * Property list passed to the cached loads in getPeriodListOrder, getPeriodById, getLastPeriod
     * and getOriginPeriods.
     */
    private static final String SELETOR = "id,number,name,periodyear,periodnumber,isadjustperiod,periodtype,begindate,enddate";

    /**
     * 获取组织的期间类型id
     *
     * @param orgId 组织id
     * @return 期间类型id
     */
    public static long getPeriodTypeId(long orgId) {
        // Yields 0 when the organisation has no period type; callers feed this value straight into
        // periodtype filters, so 0 then becomes the filter value.
        DynamicObject periodType = SystemStatusCtrolHelper.getPeriodType(orgId);
        return periodType == null ? 0 : periodType.getLong("id");
    }

    /**
     * 获取所有非调整期间
     */
    public static DynamicObjectCollection getPeriodList(long periodTypeId) {

        // Only non-adjustment periods of the given type are kept; the flag is compared against the
        // string "0".
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                new QFilter("isadjustperiod", "=", "0")};

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bd_period");
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(entityType, filters);
        // The cached load returns a map keyed by id, so its values are copied into a collection of
        // the bd_period type for callers that need a DynamicObjectCollection; no ordering is
        // applied here.
        DynamicObjectCollection periodColl = new DynamicObjectCollection(entityType, null);

        for (DynamicObject period : periodMap.values()) {
            periodColl.add(period);
        }

        return periodColl;
    }

    /**
     * 获取指定账期列表，结束日期降序返回
     */
    public static DynamicObject[] getPeriodListOrder(long periodTypeId) {

        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                new QFilter("isadjustperiod", "=", "0")};

        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period",
                SELETOR, filters, "enddate desc");

        // The array follows the map's iteration order, which this method relies on to deliver the
        // enddate-descending sort requested in the load.
        return periodMap.values().toArray(new DynamicObject[0]);
    }

    /**
     * 获取一个时间对应的期间
     *
     * @param orgId 组织id
     * @param date  时间
     * @return period 期间
     */
    public static DynamicObject getPeriodByDate(long orgId, Date date) {
        long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);

        // A period matches when begindate <= date <= enddate, both ends inclusive; the period type
        // comes from the organisation via getPeriodTypeId.
        QFilter[] filters = {
                new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date),
                new QFilter("periodtype", "=", periodTypeId)
        };

        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

    /**
     * 获取指定期间类型的给定时间的期间
     */
    public static DynamicObject getPeriodByDateAndPeriodType(long periodTypeId, Date date) {

        // Same inclusive date match as getPeriodByDate, for callers that already hold the period
        // type id.
        QFilter[] filters = {
                new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date),
                new QFilter("periodtype", "=", periodTypeId)
        };

        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

    /**
     * 通过期间ID获取期间对象
     *
     * @param id 期间ID
     * @return period 期间
     */
    public static DynamicObject getPeriodById(long id) {
        // Loads the period by primary key with only the SELETOR properties.
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "bd_period", SELETOR);
    }

    /**
     * 通过期间年度和期号获取调整期间
     */
    public static DynamicObject getPeriodByYearAndNumber(long periodtypeId, int periodyear, int periodnumber) {
        // Passes true, so only an adjustment period with this year and number is found; call
        // getPeriodByYearAndNumberNoT with false for an ordinary period.
        return getPeriodByYearAndNumberNoT(periodtypeId, periodyear, periodnumber, true);
    }

    /**
     * 通过期间年度、期号及是否调整期间获取期间对象
     */
    public static DynamicObject getPeriodByYearAndNumberNoT(long periodtypeId, int periodyear, int periodnumber, boolean isAdjustPeriod) {
        DynamicObject period;
        // All four conditions must hold, so the result is the period of this type with exactly
        // that year, number and adjustment flag.
        QFilter[] filters = {
                new QFilter("periodyear", "=", periodyear),
                new QFilter("periodnumber", "=", periodnumber),
                new QFilter("periodtype", "=", periodtypeId),
                new QFilter("isadjustperiod", "=", isAdjustPeriod)};

        period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
        return period;
    }

    /**
     * 获取一个期间的下一期间 会排除调整期间
     */
    @SdkDeprecated
    public static DynamicObject getNextPeriod(long id) {
        DynamicObject period = PeriodHelper.getPeriodById(id);
        int periodYear = period.getInt("periodyear");
        int periodNumber = period.getInt("periodnumber");
        // Assumes twelve ordinary periods per year: number 12 of year Y rolls over to number 1 of
        // year Y+1, while any lower number, say 5, simply becomes 6.
        if (periodNumber < 12) {
            periodNumber++;
        } else {
            periodYear++;
            periodNumber = 1;
        }

        // The successor is looked up with the adjustment flag false, so adjustment periods are
        // never returned as the next period.
        DynamicObject nextPeriod = PeriodHelper.getPeriodByYearAndNumberNoT(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber, false);
        return nextPeriod;
    }

    /**
     * 获取一个期间的下一期间 会排除调整期间
     */
    public static DynamicObject getNextPeriodByDo(DynamicObject period) {
        // Same roll-over rule as getNextPeriod, but starts from an already loaded period instead
        // of an id, saving one lookup; the object must carry periodyear, periodnumber and
        // periodtype.
        int periodYear = period.getInt("periodyear");
        int periodNumber = period.getInt("periodnumber");
        if (periodNumber < 12) {
            periodNumber++;
        } else {
            periodYear++;
            periodNumber = 1;
        }

        DynamicObject nextPeriod = PeriodHelper.getPeriodByYearAndNumberNoT(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber, false);
        return nextPeriod;
    }

    /**
     * 获取一个期间的上一期间
     */
    public static DynamicObject getPrevPeriod(long id) {
        // Delegates to getPrevPeriodByDO, which returns null when the period passed to it is null.
        DynamicObject period = PeriodHelper.getPeriodById(id);
        return getPrevPeriodByDO(period);
    }

    /**
     * 获取一个期间的上一期间
     */
    public static DynamicObject getPrevPeriodByDO(DynamicObject period) {
        if (period == null) {
            return null;
        }
        int periodYear = period.getInt("periodyear");
        int periodNumber = period.getInt("periodnumber");
        // Mirror of the next-period rule: number 1 of year Y steps back to number 12 of year Y-1,
        // any other number just decreases by one.
        if (periodNumber > 1) {
            periodNumber--;
        } else {
            periodYear--;
            periodNumber = 12;
        }

        DynamicObject nextPeriod = PeriodHelper.getPeriodByYearAndNumberNoT(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber, false);
        return nextPeriod;
    }

    /**
     * 获取一批期间的上一期间id
     */
    public static List<Long> getPrevPeriod(Collection<DynamicObject> periods) {
        // Returns one id per input period, in input order; each predecessor uses the same year and
        // number arithmetic as getPrevPeriodByDO, but this filter has no adjustment flag and loads
        // only the id.
        List<Long> prePeriodPks = new ArrayList<>(8);
        for (DynamicObject period : periods) {
            int periodYear = period.getInt("periodyear");
            int periodNumber = period.getInt("periodnumber");
            if (periodNumber > 1) {
                periodNumber--;
            } else {
                periodYear--;
                periodNumber = 12;
            }

            QFilter[] filters = {
                    new QFilter("periodyear", "=", periodYear),
                    new QFilter("periodnumber", "=", periodNumber),
                    new QFilter("periodtype", "=", period.getDynamicObject("periodtype").getLong("id"))};
            DynamicObject prePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", filters);
            prePeriodPks.add(prePeriod == null ? null : prePeriod.getLong("id"));
        }
        return prePeriodPks;
    }

    /**
     * 按照期间时间的先后顺序取出来的前一期间
     *
     * @param curPeriodId 当前期间id
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId) {
        // Unlike getPrevPeriod, this does not assume twelve periods per year: it loads the current
        // period, queries the non-adjustment periods of the same type that lie earlier, and takes
        // the newest.
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);

        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
        // The earlier-than condition is (same year and lower number) or (lower year); for year Y
        // number 3 it matches Y/1, Y/2 and every period of earlier years.
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);
        QFilter q = new QFilter("isadjustperiod", "=", '0');

        // Sorting by year then number, both descending, puts the nearest earlier period first;
        // only its id is read from the query, and the full object is then loaded again by that id.
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter, q},
                "periodyear desc, periodnumber desc");
        if (cols.size() > 0) {
            return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
        }
        return null;
    }

    /**
     * 判断两个期间的先后
     *
     * @return 上一期间早于下一期间返回true，否则返回false
     */
    public static boolean before(DynamicObject period1, DynamicObject period2) {
        // A null on either side yields false, so before, after and their variants all return false
        // rather than throw. Year decides first, then number: year Y number 12 is before year Y+1
        // number 1.
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") < period2.getInt("periodyear")
                || (period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") < period2.getInt("periodnumber"));
    }

    /**
     * 判断两个期间的先后
     *
     * @return 上一期间早于等于下一期间返回true，否则返回false
     */
    public static boolean beforeEquals(DynamicObject period1, DynamicObject period2) {
        // Equal year and number count as before-or-equal, which is the only difference from
        // before.
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") < period2.getInt("periodyear")
                || (period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") <= period2.getInt("periodnumber"));
    }

    /**
     * 判断两个期间的先后
     *
     * @return 下一期间晚于上一期间则返回true，否则返回false
     */
    public static boolean after(DynamicObject period1, DynamicObject period2) {
        // Strict reverse of before: with A = (Y, 3) and B = (Y, 2), after(A, B) is true and
        // before(A, B) is false.
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") > period2.getInt("periodyear")
                || (period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") > period2.getInt("periodnumber"));
    }

    /**
     * 判断两个期间的先后
     *
     * @return 下一期间晚于等于上一期间则返回true，否则返回false
     */
    @SdkDeprecated
    public static boolean afterEquals(DynamicObject period1, DynamicObject period2) {
        // Same as after, plus the case where year and number are equal.
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") > period2.getInt("periodyear")
                || (period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") >= period2.getInt("periodnumber"));
    }

    /**
     * 判断两个期间是否相同
     *
     * @return 两个期间相同则返回true，否则返回false
     */
    public static boolean identical(DynamicObject period1, DynamicObject period2) {
        // Matches on year and number only, so two periods of different types or adjustment flags
        // that share year and number still count as identical.
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") == period2.getInt("periodyear")
                && period1.getInt("periodnumber") == period2.getInt("periodnumber");
    }


    /**
     * 获取某公司最后期间
     *
     * @param orgid 业务公司
     * @return 最后期间
     */
    public static DynamicObject getLastPeriod(long orgid) {

        // Every period of the organisation's type is included, adjustment periods too; sorting by
        // begindate descending makes the first value the period that starts last.
        QFilter[] filters = {
                new QFilter("periodtype", "=", getPeriodTypeId(orgid))
        };

        Map<Object, DynamicObject> periodArrMap = BusinessDataServiceHelper.loadFromCache("bd_period",
                SELETOR, filters, "begindate desc");

        // A null or empty result map yields null; otherwise the first value in iteration order is
        // returned.
        return (periodArrMap != null && periodArrMap.size() > 0) ? periodArrMap.values().toArray(new DynamicObject[0])[0] : null;
    }

    /**
     * 获取当前期间及启用期间至当前期间之前的所有期间
     *
     * @param orgId 业务公司
     * @return 当前期间在首位，其后为启用期间至当前期间之前的期间
     */
    public static List<DynamicObject> getOriginPeriods(long orgId) {
        List<DynamicObject> nearstPeriods = new ArrayList<>(10);

        DynamicObject startPeriod = SystemStatusCtrolHelper.getStartPeriod(orgId); // 启用期间
        DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);// 当前期间

        // Both periods come from the organisation's system status; if either is missing, the empty
        // list is returned and no query runs.
        if (null == startPeriod || null == currentPeriod) {
            return nearstPeriods;
        }
        // The current period goes first, so callers can treat index 0 as current and the rest as
        // earlier periods.
        nearstPeriods.add(currentPeriod);

        // Range runs from the start period's begindate inclusive to the current period's begindate
        // exclusive, so the current period is not added twice; with start at period 1 and current
        // at period 4 of one year, periods 3, 2, 1 follow. Adjustment periods are not excluded.
        QFilter[] filters = new QFilter[]{
                new QFilter("periodtype", "=", getPeriodTypeId(orgId)),
                new QFilter("begindate", "<", currentPeriod.getDate("begindate")),
                new QFilter("begindate", ">=", startPeriod.getDate("begindate")),
        };

        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_period",
                SELETOR, filters, "begindate desc");
        nearstPeriods.addAll(periods.values());
        return nearstPeriods;
    }

    public static DynamicObject getCasInitInfo(long orgId) {
        // Returns the organisation's system status record exactly as SystemStatusCtrolHelper
        // supplies it.
        return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
    }

    public static DynamicObject getBeginPeriod(Long orgId, DynamicObject cPeriod, Date endDate) {
        if (cPeriod == null) {
            return null;
        }
        Date cPeriodEndDate = cPeriod.getDate("enddate");

        // endDate must be non-null. When it lies after cPeriod's end date, cPeriod itself is
        // returned; when it falls on or before that end, the period containing endDate is looked
        // up for orgId instead.
        if (endDate.after(cPeriodEndDate)) {
            return cPeriod;
        } else {
            return getPeriodByDate(orgId, endDate);
        }

    }
}
