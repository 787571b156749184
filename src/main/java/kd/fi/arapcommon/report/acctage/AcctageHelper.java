/*
 * Manages aging groups for receivable and payable aging reports. It loads and saves each user's
 * group settings as JSON in user config, falling back to four default day ranges, matches a bill
 * date to a group, and derives per-group amount column names. It also finds previous periods and
 * the per-org dates on which exchange-rate adjustment bills should be read, then queries those
 * bills as data sets. A thread-local slot lets a report pass a temporary data set to a later step
 * on the same thread, and reading it clears it.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 账龄分析报表分组方法
 */
public class AcctageHelper {
	
	/**
	 * User-config keys used when the caller passes no key of its own; the isAr flag picks one of
	 * them.
	 */
	private static final String AR_ACCTAGERPT_SETTING_KEY = "ar_acctagesetting";
	private static final String AP_ACCTAGERPT_SETTING_KEY = "ap_acctagesetting";
	
	/**
	 * 判断单据日期是否属于账龄分组
	 * @param grForm
	 * @param baseDate
	 * @param billDate
	 * @return
	 */
	public static boolean match(AcctageGroup grForm, Date baseDate, Date billDate) {
		// A missing bill date belongs only to the group without a lower bound.
		if (billDate == null) {
			return grForm.beginDay == null;
		}
		// days is the difference DateUtils reports between the bill date and the base date, with
		// the time of day ignored.
		int days = DateUtils.getDiffDaysIgnoreTime(billDate, baseDate);
		// Bounds are inclusive: with days 45, group 31–60 matches and group 61–90 does not.
		if (grForm.beginDay != null && grForm.endDay != null)
			return days >= grForm.beginDay && days <= grForm.endDay;
		if (grForm.beginDay == null)
			return days <= grForm.endDay;
		// An open upper bound catches everything from beginDay on, like the default 91-onward
		// group.
		if (grForm.endDay == null)
			return days >= grForm.beginDay;
		return false;
	}

	/**
	 * 获取金额字段名
	 */
	@Deprecated
	public static String getAmountFieldName(AcctageGroup grForm) {
		// Names are groupamount followed by the begin day, so groups need distinct begin days to
		// get distinct columns.
		if (grForm.beginDay==null)
			return "groupamount";
		else
			return "groupamount" + grForm.beginDay;
	}

	/**
	 * 获取对应分组的金额字段名称
	 * @param grForm：分组
	 * @param extraMark：原币、本位币区分字段
	 * @return
	 */
	@SdkDeprecated
	public static String getAmountFieldName(AcctageGroup grForm, String extraMark) {
		// With extraMark balance, no begin day gives balanceD, begin -30 gives balanceN30 and
		// begin 31 gives balance31; the N keeps the minus sign out of the column name.
		if (grForm.beginDay==null)
			return extraMark + "D";
		else if (grForm.beginDay < 0)
			return extraMark + "N" + -grForm.beginDay;
		else
			return extraMark + grForm.beginDay;
	}
	
	/**
	 * 获取用户账龄设置
	 * 
	 * @return
	 */
	public static List<AcctageGroup> getGroups(boolean isAr, String groupKey) {
		// An absent or blank setting falls back to the defaults, while a stored list replaces them
		// entirely.
		String json = UserConfigServiceHelper.getSetting(getCurrentUserID(), groupKey);
		if (json == null || json.trim().isEmpty()) {
			return getDefaultGroups(isAr);
		} else {
			return SerializationUtils.fromJsonStringToList(json, AcctageGroup.class);
		}
	}

	@SdkDeprecated
	public static List<AcctageGroup> getGroups(boolean isAr){
		String json = UserConfigServiceHelper.getSetting(getCurrentUserID(), AcctageHelper.getSettingKey(isAr));
		if (json == null || json.trim().isEmpty()) {
			return getDefaultGroups(isAr);
		} else {
			return SerializationUtils.fromJsonStringToList(json, AcctageGroup.class);
		}
	}

	/**
	 * 获取用户账龄设置
	 *
	 * @return 账龄设置
	 */
	public static List<AcctageGroup> getGroupsWithAgingGroup(String groupKey) {
		String json = UserConfigServiceHelper.getSetting(getCurrentUserID(), groupKey);
		if (json == null || json.trim().isEmpty()) {
			// Unlike getGroups, a missing setting gives an empty list with no defaults.
			return new ArrayList<>(8);
		} else {
			return SerializationUtils.fromJsonStringToList(json, AcctageGroup.class);
		}
	}

	/**
	 * 保存账龄设置。当前用户、isAr
	 * 
	 * @param groups
	 * @param isAr :true应收,false:应付
	 * @return
	 */
	public static boolean saveGroupSetting(List<AcctageGroup> groups, boolean isAr, String groupKey) {
		// The whole list is stored as one JSON string under the given key for the current user,
		// which overwrites any earlier setting; the return value is the config service's result.
		String strJson = SerializationUtils.toJsonString(groups);
		return UserConfigServiceHelper.setSetting(getCurrentUserID(), groupKey, strJson);
	}

	public static boolean saveGroupSetting(List<AcctageGroup> groups, boolean isAr) {
		String strJson = SerializationUtils.toJsonString(groups);
		return UserConfigServiceHelper.setSetting(getCurrentUserID(), AcctageHelper.getSettingKey(isAr), strJson);
	}

	/**
	 * 公共类账龄
	 *
	 * @return 默认分组
	 */
	public static List<AcctageGroup> getDefaultGroups(boolean isAr) {
		// The defaults cover 0–30, 31–60, 61–90 and 91 days onward, and the last has no end, so
		// match treats it as open-ended.
		List<AcctageGroup> list = new ArrayList<>();
		list.add(new AcctageGroup(ResManager.loadKDString("0～30天", "AcctageHelper_0", "fi-arapcommon", new Object[]{}), 0, 30));
		list.add(new AcctageGroup(ResManager.loadKDString("31～60天", "AcctageHelper_1", "fi-arapcommon", new Object[]{}), 31, 60));
		list.add(new AcctageGroup(ResManager.loadKDString("61～90天", "AcctageHelper_2", "fi-arapcommon", new Object[]{}), 61, 90));
		list.add(new AcctageGroup(ResManager.loadKDString("90天以上", "AcctageHelper_3", "fi-arapcommon", new Object[]{}), 91, null));
		return list;
	}
	
	/**
	 * 获取账龄setting存储key
	 * @param isAr true为应收，其余为应付
	 * @return
	 */
	private static String getSettingKey(boolean isAr) {
		return isAr ? AR_ACCTAGERPT_SETTING_KEY : AP_ACCTAGERPT_SETTING_KEY;
	}

	/**
	 * 获取当前用户id
	 * @return 
	 */
	private static long getCurrentUserID() {
		// Settings are always read and written per current request user.
		return RequestContext.get().getCurrUserId();
	}
	
	/*
	 * 账龄报表需要临时数据集时，
	 * 用线程变量存储数据集，使用完毕移除
	 */
	private static ThreadLocal<DataSet> dataSetHolder = new ThreadLocal<>();
	
    public static void putIntoThreadLocal(DataSet ds){
    	// Overwrites any data set already held for this thread.
    	dataSetHolder.set(ds);
    }
    
    public static DataSet getFromThreadLocal(){
    	DataSet dataSet = dataSetHolder.get();
    	// Removing on read means the value can be taken only once: a second call with no new put
    	// returns null, and nothing stays behind on a reused thread.
    	dataSetHolder.remove();
    	return dataSet;
    }

	public static List<String> getBalanceGroupCols(Set<String> showQtyCols, List<AcctageGroup> groups) {
		List<String> balanceCols = new ArrayList<>(2);
		// Only columns whose name contains balance get per-group columns: for {balance} with the
		// default groups the result is balance0, balance31, balance61 and balance91.
		for (String showQtyCol : showQtyCols) {
			if (StringUtils.contains(showQtyCol, "balance")) {
				for (AcctageGroup group : groups) {
					String groupBalanceAmountName = getAmountFieldName(group, showQtyCol);
					balanceCols.add(groupBalanceAmountName);
				}
			}
		}
		return balanceCols;
	}

	/**
	 * 截至查询参数的查询日期，前一期间列表
	 * @param param
	 * @return
	 */
	public static List<Long> getPrevPeriod4Date(AcctageRptParam param){
		return getPrevPeriod4Date(param.getEntity(),param.getOrgIds(),param.getQueryDate());
	}
	/**
	 * 获取截至查询日期，前一期间列表
	 * @param entityKey
	 * @param orgIds
	 * @param queryDate
	 * @return
	 */
	public static List<Long> getPrevPeriod4Date(String entityKey, List<Object> orgIds, Date queryDate) {
		Set<Long> periodtypePks = null;
		if (orgIds != null && orgIds.size() > 0) {
			// The ledger is chosen by whether the entity key contains ar_, and anything else reads
			// the payable init table.
			boolean isAr = StringUtils.contains(entityKey, "ar_");
			QFilter qFilter = new QFilter("org", "in", orgIds);
			DynamicObjectCollection inits = QueryServiceHelper.query(isAr ? "ar_init" : "ap_init",
					"org, periodtype", new QFilter[] { qFilter });
			periodtypePks = inits.stream().map(i -> i.getLong("periodtype")).collect(Collectors.toSet());
		} else {
			// With no orgs given, period type id 1 is used on its own.
			periodtypePks = new HashSet<>(1);
			periodtypePks.add(1L);
		}
		// 获取查询日期所属期间
		QFilter[] filters = new QFilter[] {
				new QFilter("begindate", "<=", queryDate), new QFilter("enddate", ">=", queryDate),
				new QFilter("periodtype", "in", periodtypePks) };
		// Periods of the collected types that contain the query date are loaded, and PeriodHelper
		// turns them into the ids of the periods before them.
		Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period",
				"id, periodtype, periodyear, periodnumber", filters);
		List<Long> prePeriodPks = PeriodHelper.getPrevPeriod(periodMap.values());
		return prePeriodPks;
	}

	/**
	 * @param entityKey
	 * @param orgIds
	 * @param queryDate
	 */
	@SdkDeprecated
	public static Map<Long, List<Long>> getPreviousPeriodEndDate(String entityKey, List<Object> orgIds, Date queryDate) {
		// Maps epoch-millisecond date keys to the orgs whose adjustment bills should be read on
		// that date; no orgs gives an empty map.
		Map<Long, List<Long>> map = new HashMap<>(2);
		if (ObjectUtils.isEmpty(orgIds)) {
			return map;
		}
		boolean isAr = StringUtils.contains(entityKey, "ar_");
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		DynamicObjectCollection inits = QueryServiceHelper.query(isAr ? "ar_init" : "ap_init",
				"org,periodtype,startperiod.periodyear,startperiod.periodnumber",
				new QFilter[]{orgFilter});
		Set<Long> periodtypeIds = inits.stream()
				.map(i -> i.getLong("periodtype")).collect(Collectors.toSet());
		// Adjustment periods are excluded, so only regular periods that contain the query date are
		// considered.
		QFilter[] filters = new QFilter[] {
				new QFilter("begindate", "<=", queryDate),
				new QFilter("enddate", ">=", queryDate),
				new QFilter("periodtype", "in", periodtypeIds),
				new QFilter("isadjustperiod", "=", false) };

		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
				"id,periodtype,periodyear,periodnumber,begindate, enddate", filters);
		Set<Long> queryDatePeriods = new HashSet<>(8);
		for (DynamicObject period : periods) {
			// An org's period counts as ending on the query date only when the date equals the
			// period end exactly, time included.
			if (queryDate.compareTo(period.getDate("enddate")) == 0) {
				queryDatePeriods.add(period.getLong("id"));
			}
		}
		//查询日期等于期末，某些场景根据期末过滤调汇调整单也要过滤，特此做标记
		Set<Long> queryDateOrgId = new HashSet<>(8);
		/*
		 * 当查询日期等于某一小期的期末，需要把在调汇调整单中含有查询日期的数据也要考虑进去
		 */
		if (!queryDatePeriods.isEmpty()) {
			Map<Long, DynamicObject> periodTypeAndPeriod = new HashMap<>(8);
			for (DynamicObject period : periods) {
				// If several periods share a period type, the one later in the query result wins.
				periodTypeAndPeriod.put(period.getLong("periodtype"), period);
			}
			Map<Long, Long> orgAndQueryPeriod = new HashMap<>(8);
			for (DynamicObject init : inits) {
				DynamicObject period = periodTypeAndPeriod.get(init.getLong("periodtype"));
				if (period != null && queryDatePeriods
						.contains(period.getLong("id"))) {
					// True when the query period is before the org's start period, for example the
					// same year with period number 3 against start number 5.
					boolean isPeriod =
							period.getInt("periodyear") < init
							.getInt("startperiod.periodyear")
							|| period.getInt("periodyear") == init
							.getInt("startperiod.periodyear")
							&& period.getInt("periodnumber") < init
							.getInt("startperiod.periodnumber");
					//查询日期在初始化日期之前，期初余额里面没有数。所以设为0
					if (isPeriod) {
						// Such orgs are mapped to period 0 rather than dropped, so they still go
						// into the adjustment query below.
						orgAndQueryPeriod.put(init.getLong("org"), 0L);
					} else {
						orgAndQueryPeriod.put(init.getLong("org"),
								period.getLong("id"));
					}
				}
			}
			// Only adjustment records flagged isadjexch for this ledger's bizsystem, in the mapped
			// orgs and periods, are read.
			DynamicObjectCollection adjExchRecords = QueryServiceHelper.query(isAr
							? "ar_adjustexch"
							: "ap_adjustexch",
					"id,org,period",
					new QFilter[]{
							new QFilter("org", "in",
									orgAndQueryPeriod.keySet()),
							new QFilter("period", "in",
									orgAndQueryPeriod.values()),
							new QFilter("isadjexch", "=", Boolean.TRUE),
							new QFilter("bizsystem", "=",
									isAr ? "AR" : "AP")});
			if (adjExchRecords != null && !adjExchRecords.isEmpty()) {
				// All orgs matched here share one key, which is the query date normalized by
				// DateUtils.getDataFormat.
				Date adjPrcDate = DateUtils.getDataFormat(queryDate, true);
				long time = adjPrcDate.getTime();
				for (DynamicObject adjExchRecord : adjExchRecords) {
					Long orgId = adjExchRecord.getLong("org");
					// The org and period pairing is checked here because the in-filters above
					// match orgs and periods separately; the lookup is never null, since the
					// records are limited to the map's orgs.
					if (orgAndQueryPeriod.get(orgId).equals(adjExchRecord.getLong("period"))) {
						queryDateOrgId.add(orgId);
						List<Long> orgIdList = map.getOrDefault(time, new ArrayList<>(2));
						orgIdList.add(orgId);
						map.put(time, orgIdList);
					}
				}
			}
		}
		Map<Long, Date> bizDateMap = new HashMap<>(2);
		for (DynamicObject period : periods) {
			long periodTypeId = period.getLong("periodtype");
			Date startDate = period.getDate("begindate");
			// For each period type, the fallback date is what DateUtils.getLastDay gives for the
			// period begin date, normalized the same way.
			bizDateMap.put(periodTypeId, DateUtils.getDataFormat(DateUtils.getLastDay(startDate, 1), true));
		}
		for (DynamicObject init : inits) {
			long periodTypeId = init.getLong("periodtype");
			long orgId = init.getLong("org");
			// Orgs already keyed by the query date are skipped, so they do not also appear under
			// the fallback date.
			if (queryDateOrgId.contains(orgId)) {
				continue;
			}
			Date date = bizDateMap.get(periodTypeId);
			// Orgs whose period type has no period covering the query date get no entry.
			if (date == null) {
				continue;
			}
			long time = date.getTime();
			List<Long> orgIdList = map.get(time);
			if (orgIdList == null) {
				orgIdList = new ArrayList<>(2);
			}

			orgIdList.add(orgId);
			map.put(time, orgIdList);
		}
		return map;
	}
	
	/**
	 * Reads sourcebillid and curgainloss of audited adjustment bills for the report's bill type
	 * within the given period ids.
	 */
	public static DataSet getAdjExchBill(AcctageRptParam param, List<Long> prePeriodPks) {
		boolean isAr = StringUtils.contains(param.getEntity(), "ar_");
		String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
		QFilter adjFilter = new QFilter("sourcebilltype", "=", param.getEntity());
		adjFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

		List<Object> orgIds = param.getOrgIds();
		if (orgIds != null && orgIds.size() > 0) {
			adjFilter.and(new QFilter("org", "in", orgIds));
		}

		adjFilter.and(new QFilter("period", "in", prePeriodPks));
		// The counterparty-type condition is added even when the type is empty, unlike in the
		// variant below.
		adjFilter.and(new QFilter("asstacttype", "=", param.getAsstactType()));
		List<Object> asstactPks = param.getAsstactPks();
		if (asstactPks != null && asstactPks.size() > 0) {
			adjFilter.and(new QFilter("asstact", "in", asstactPks));
		}
		List<Object> currencyIds = param.getCurrencyIds();
		if (!ObjectUtils.isEmpty(currencyIds)) {
			// 统计特定的币别
			adjFilter.and(new QFilter("currency", "in", currencyIds));
		}
		// The first argument is the data-set algorithm key, and the single filter carries every
		// condition built above.
		DataSet adjExchBills = QueryServiceHelper.queryDataSet("adjustexchbill", adjEntityKey,
				"sourcebillid, curgainloss", new QFilter[] { adjFilter }, null);
		return adjExchBills;
	}

	/**
	 * This variant does not use period ids; it queries by exact business date for each org group
	 * that getPreviousPeriodEndDate returns.
	 */
	public static DataSet getAdjExchBillForOldAcctage(AcctageRptParam param) {
		
		boolean isAr = StringUtils.contains(param.getEntity(), "ar_");
		String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
		QFilter adjFilter = new QFilter("sourcebilltype", "=", param.getEntity());//来源单据类型
		adjFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));//单据状态
		
		String asstactType = param.getAsstactType();
		if(!ObjectUtils.isEmpty(asstactType)) {//表体基础资料类型
			adjFilter.and(new QFilter("asstacttype", "=", asstactType));
		}
		List<Object> asstactPks = param.getAsstactPks();
		if(!ObjectUtils.isEmpty(asstactPks)) {
			adjFilter.and(new QFilter("asstact", "in", asstactPks));//表体基础资料
		}
		
		List<Object> currencyIds = param.getCurrencyIds();
		if(!ObjectUtils.isEmpty(currencyIds)) {
			// 统计特定的币别
			adjFilter.and(new QFilter("currency", "in", currencyIds));
		}
		DataSet adjExchBills = null;
		// The adjustment entity key still contains ar_ for receivables, so the ledger choice
		// inside the called method stays the same.
		Map<Long, List<Long>> map = AcctageHelper.getPreviousPeriodEndDate(adjEntityKey, param.getOrgIds(), param.getQueryDate());
		for(Map.Entry<Long, List<Long>> entry : map.entrySet()) {
			Date bizDate = new Date(entry.getKey());
			List<Long> orgIds = entry.getValue();
			// 组织和业务日期条件按每个日期分组单独追加，不累加到公共条件上
			QFilter[] entryFilters = new QFilter[] {adjFilter, new QFilter("org", "in", orgIds),
					new QFilter("bizdate", "=", bizDate)};
			DataSet tempAdjExchBills = QueryServiceHelper.queryDataSet("adjustexchbill", adjEntityKey, "sourcebillid, curgainloss", entryFilters, null);
			// Results for each date are combined with union; with no date groups, as when the
			// report has no orgs, null is returned.
			if(adjExchBills == null) {
				adjExchBills = tempAdjExchBills;
			}else {
				adjExchBills = adjExchBills.union(tempAdjExchBills);
			}
		}
		return adjExchBills;
	}
}
