/*
 * Turns a loosely typed request map into a settlement call and returns a plain map summary. settle
 * parses and checks the request, turns the organization number and the bill numbers into IDs, and
 * maps the settle relation to a main/assistant entity pair and to a service name supplied by the
 * subclass. It then runs that service, reloads the settle records it created from the subclass's
 * record entity, and flattens them into nested maps. Subclasses supply the relation-to-service
 * map, the record entity and the logger, and no state is kept between calls.
 */
package kd.fi.arapcommon.api.settle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.StringUtils;

public abstract class AbstractSettleMicroService {

	/**
	 * Keys read from the request map in settle; the optional ones are read through getOrDefault so
	 * an absent key gets a default.
	 */
	protected static final String PARAM_ORG_NUMBER = "orgNumber";
	protected static final String PARAM_SETTLE_RELATION = "settleRelation";
	protected static final String PARAM_MAIN_BILL_NOS = "mainBillNos";
	protected static final String PARAM_ASST_BILL_NOS = "asstBillNos";
	protected static final String PARAM_SETTLE_TYPE = "settleType";
	protected static final String PARAM_ONLY_BY_BOTP = "onlyByBotp";
	protected static final String PARAM_ONLY_BY_CORE_BILL = "onlyByCoreBill";
	protected static final String PARAM_ONLY_BY_CON_BILL = "onlyByConBill";
	protected static final String PARAM_DIFF_CURRENCY = "diffCurrencySettle";
	protected static final String PARAM_MATCH_SERVICE_CLASS = "matchServiceClass";

	/**
	 * Keys of the map built by buildResult and returned by settle.
	 */
	protected static final String RESULT_SETTLED_COUNT = "settled_count";
	protected static final String RESULT_SETTLE_DETAILS = "settle_details";
	protected static final String RESULT_CREATE_TIME = "create_time";

	/**
	 * Checked separately for the main and the assistant bill number lists, so one call may name up
	 * to 100 of each.
	 */
	protected static final int MAX_BILL_LIMIT = 100;

	protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String BUNDLE_NAME = "fi-arapcommon";

	/**
	 * Keyed by the settleRelation request value; if the requested relation maps to no name or an
	 * empty name, settle throws IllegalArgumentException.
	 */
	protected abstract Map<String, String> getSettleRelationToServiceNameMap();

	/**
	 * Entity that querySettleRecordDetails loads with the settle record PKs returned by the settle
	 * service.
	 */
	protected abstract String getSettleRecordEntity();

	protected abstract Log getLogger();

	@SuppressWarnings("unchecked")
	public Map<String, Object> settle(Map<String, Object> requestBody) {
		Log logger = getLogger();
		logger.info(getClass().getSimpleName() + ".settle start, params=" + requestBody);
		// ===== 1. 解析请求参数 =====
		String orgNumber = (String) requestBody.get(PARAM_ORG_NUMBER);
		String settleRelation = (String) requestBody.get(PARAM_SETTLE_RELATION);
		List<String> mainBillNos = (List<String>) requestBody.get(PARAM_MAIN_BILL_NOS);
		List<String> asstBillNos = (List<String>) requestBody.get(PARAM_ASST_BILL_NOS);
		// An absent settleType falls back to the manual settle type, absent flags to false and an
		// absent match service class to an empty string.
		String settleType = (String) requestBody.getOrDefault(PARAM_SETTLE_TYPE, SettleTypeEnum.MANUAL.getValue());
		Boolean onlyByBotp = (Boolean) requestBody.getOrDefault(PARAM_ONLY_BY_BOTP, Boolean.FALSE);
		Boolean onlyByCoreBill = (Boolean) requestBody.getOrDefault(PARAM_ONLY_BY_CORE_BILL, Boolean.FALSE);
		Boolean onlyByConBill = (Boolean) requestBody.getOrDefault(PARAM_ONLY_BY_CON_BILL, Boolean.FALSE);
		Boolean diffCurrencySettle = (Boolean) requestBody.getOrDefault(PARAM_DIFF_CURRENCY, Boolean.FALSE);
		String matchServiceClass = (String) requestBody.getOrDefault(PARAM_MATCH_SERVICE_CLASS, "");

		// ===== 2. 参与传参校验 =====
		// 2.1 检查必填参数
		validateRequired(orgNumber, PARAM_ORG_NUMBER);
		validateRequired(settleRelation, PARAM_SETTLE_RELATION);
		// The bill lists are checked for null and emptiness here because validateRequired only
		// takes strings.
		if (mainBillNos == null || mainBillNos.isEmpty()) {
			throw new IllegalArgumentException(String
					.format(ResManager.loadKDString("必填参数 [%s] 不能为空", "SettleMicroService_0", BUNDLE_NAME), PARAM_MAIN_BILL_NOS));
		}
		if (asstBillNos == null || asstBillNos.isEmpty()) {
			throw new IllegalArgumentException(String
					.format(ResManager.loadKDString("必填参数 [%s] 不能为空", "SettleMicroService_1", BUNDLE_NAME), PARAM_ASST_BILL_NOS));
		}
		// 2.2 校验单据数量上限
		if (mainBillNos.size() > MAX_BILL_LIMIT) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("单次调用主方单据编号最多支持 %1$s 张，当前传入 %2$s 张", "SettleMicroService_2", BUNDLE_NAME), MAX_BILL_LIMIT, mainBillNos.size()));
		}
		if (asstBillNos.size() > MAX_BILL_LIMIT) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("单次调用辅方单据编号最多支持 %1$s 张，当前传入 %2$s 张", "SettleMicroService_3", BUNDLE_NAME), MAX_BILL_LIMIT, asstBillNos.size()));
		}

		// 2.3 根据orgNumber转orgId
		long orgId = queryOrgId(orgNumber);
		if (orgId == 0) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("结算组织编码[%s]不存在", "SettleMicroService_4", BUNDLE_NAME), orgNumber));
		}
		logger.info(getClass().getSimpleName() + ": resolved orgId=" + orgId);

		// ===== 3. settleRelation → mainEntity, asstEntity =====
		List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
		if (entities == null || entities.size() < 2) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("结算关系[%s]未配置对应的主方/辅方实体", "SettleMicroService_5", BUNDLE_NAME), settleRelation));
		}
		String mainEntity = entities.get(0);
		String asstEntity = entities.get(1);
		logger.info(getClass().getSimpleName() + ": settleRelation=" + settleRelation + ", mainEntity=" + mainEntity + ", asstEntity=" + asstEntity);

		// ===== 4. 单据编号转单据ID =====
		Set<Long> mainBillIds = queryBillIdsByBillNos(mainEntity, mainBillNos);
		Set<Long> asstBillIds = queryBillIdsByBillNos(asstEntity, asstBillNos);
		if (mainBillIds.isEmpty()) {
			logger.warn(getClass().getSimpleName() + ": no main bills found for given billNos");
		}
		if (asstBillIds.isEmpty()) {
			logger.warn(getClass().getSimpleName() + ": no asst bills found for given billNos");
		}

		// ===== 5. settleRelation → serviceName =====
		Map<String, String> relationMap = getSettleRelationToServiceNameMap();
		String serviceName = relationMap.get(settleRelation);
		if (StringUtils.isEmpty(serviceName)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("结算关系[%s]未配置对应的结算服务名称", "SettleMicroService_6", BUNDLE_NAME), settleRelation));
		}
		logger.info(getClass().getSimpleName() + ": serviceName=" + serviceName);
		ISettleService settleService = ArApServiceAPIFactory.getSettleService(serviceName);
		NoAssignSettleParam settleParam = new NoAssignSettleParam(orgId, settleType);
		settleParam.setMainBillIds(mainBillIds);
		settleParam.setAsstBillIds(asstBillIds);
		settleParam.setMainEntity(mainEntity);
		settleParam.setAsstEntity(asstEntity);
		settleParam.setOnlyByBotp(onlyByBotp);
		settleParam.setOnlyByCoreBill(onlyByCoreBill);
		settleParam.setOnlyByConBill(onlyByConBill);
		settleParam.setDiffCurrencySettle(diffCurrencySettle);
		// The setter is only called for a non-empty class name, so the empty default is never
		// passed on.
		if (StringUtils.isNotEmpty(matchServiceClass)) {
			settleParam.setMatchServiceClass(matchServiceClass);
		}
		SettleResult settleResult = settleService.settle(settleParam);

		// ===== 6. 构造返回参数 =====
		List<Long> settleRecordIds = new ArrayList<>();
		if (settleResult != null && settleResult.getSettleRecordPKs() != null) {
			for (Object pk : settleResult.getSettleRecordPKs()) {
				if (pk instanceof Long) {
					settleRecordIds.add((Long) pk);
				} else if (pk instanceof Number) {
					settleRecordIds.add(((Number) pk).longValue());
				}
			}
		}
		// The count is the number of records that reload, not the number of PKs, so a PK whose
		// record is not found is not counted.
		List<Map<String, Object>> settleDetails = querySettleRecordDetails(settleRecordIds);
		int settledCount = settleDetails.size();
		Map<String, Object> result = buildResult(settledCount, settleDetails);
		logger.info(getClass().getSimpleName() + ".settle end, settledCount=" + settledCount + ", detailCount=" + settleDetails.size());
		return result;
	}

	/**
	 * 根据结算组织编码查询结算组织ID
	 *
	 * @param orgNumber 结算组织编码
	 * @return 结算组织ID，不存在返回0
	 */
	private long queryOrgId(String orgNumber) {
		// Reads only the id column of the bos_org row whose number matches.
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("number", "=", orgNumber) });
		return org != null ? org.getLong("id") : 0L;
	}

	/**
	 * 根据单据编号列表查询单据ID集合
	 *
	 * @param entityName 单据实体标识
	 * @param billNos    单据编号列表
	 * @return 单据ID集合
	 */
	private Set<Long> queryBillIdsByBillNos(String entityName, List<String> billNos) {
		Set<Long> billIds = new HashSet<>(billNos.size());
		if (billNos == null || billNos.isEmpty()) {
			return billIds;
		}
		// One query per entity with an in filter on billno; each matching row adds its id.
		DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id,billno", new QFilter[] { new QFilter("billno", "in", billNos.toArray()) });
		if (bills != null) {
			for (DynamicObject bill : bills) {
				billIds.add(bill.getLong("id"));
			}
		}
		getLogger().info(getClass().getSimpleName() + ".queryBillIdsByBillNos: entity=" + entityName + ", billNosCount=" + billNos.size() + ", foundIds=" + billIds.size());
		return billIds;
	}

	/**
	 * 校验必填参数非空
	 *
	 * @param value     参数值
	 * @param paramName 参数名称
	 */
	private void validateRequired(String value, String paramName) {
		// Uses the same message key as the main bill list check, with the parameter name filled
		// into the text.
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("必填参数 [%s] 不能为空", "SettleMicroService_0", BUNDLE_NAME), paramName));
		}
	}

	/**
	 * 构造返回结果
	 *
	 * @param settledCount  结算成功数
	 * @param settleDetails 结算记录详情
	 * @return 返回结果Map
	 */
	private Map<String, Object> buildResult(int settledCount, List<Map<String, Object>> settleDetails) {
		Map<String, Object> result = new HashMap<>(8);
		result.put(RESULT_SETTLED_COUNT, settledCount);
		result.put(RESULT_SETTLE_DETAILS, settleDetails);
		// A new SimpleDateFormat is built per call, so no formatter is shared between concurrent
		// callers; the time is formatted in the default time zone.
		result.put(RESULT_CREATE_TIME, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		return result;
	}

	/**
	 * 查询结算记录详情
	 *
	 * @param settleRecordIds 结算记录ID列表
	 * @return 结算记录详情列表
	 */
	private List<Map<String, Object>> querySettleRecordDetails(List<Long> settleRecordIds) {
		// Null or empty input returns an empty list without querying, so settle then reports a
		// count of 0.
		if (settleRecordIds == null || settleRecordIds.isEmpty()) {
			return Collections.emptyList();
		}
		String settleRecordEntity = getSettleRecordEntity();
		// Header fields describe the main-side bill and its totals; entry fields describe each
		// assistant-side bill settled against it.
		String selector = "id,mainbillid,billno,billentity,totalsettleamt,localtotalsettleamt,swappl,maincurrency,basecurrency,exchangerate," + "entry.billid,entry.settleamt,entry.localsettleamt,entry.e_swappl,entry.e_exchangerate,entry.billnum,entry.e_billentity,entry.currency";
		QFilter filter = new QFilter("id", "in", settleRecordIds.toArray());
		// Records are loaded as DynamicObjects so that the currency references can be read as
		// objects and give their number and name.
		DynamicObject[] records = BusinessDataServiceHelper.load(settleRecordEntity, selector, new QFilter[] { filter });
		if (records == null || records.length == 0) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> details = new ArrayList<>(records.length);
		for (DynamicObject record : records) {
			// LinkedHashMap keeps insertion order, so each detail lists its fields in the order
			// they are put.
			Map<String, Object> detail = new LinkedHashMap<>(16);
			long recordId = record.getLong("id");
			long mainBillId = record.getLong("mainbillid");
			String mainBillNo = record.getString("billno");
			String mainBillEntity = record.getString("billentity");
			BigDecimal totalSettleAmt = record.getBigDecimal("totalsettleamt");
			BigDecimal localTotalSettleAmt = record.getBigDecimal("localtotalsettleamt");
			BigDecimal swappl = record.getBigDecimal("swappl");
			DynamicObject currencyObj = record.getDynamicObject("maincurrency");
			DynamicObject baseCurrencyObj = record.getDynamicObject("basecurrency");
			BigDecimal exchangeRate = record.getBigDecimal("exchangerate");
			detail.put("id", recordId);
			detail.put("main_bill_id", mainBillId);
			detail.put("main_bill_no", mainBillNo);
			detail.put("main_bill_entity", mainBillEntity);
			detail.put("total_settle_amt", totalSettleAmt);
			detail.put("local_total_settle_amt", localTotalSettleAmt);
			detail.put("swappl", swappl);
			// A missing currency reference gives null number and name instead of throwing.
			detail.put("currency", currencyObj != null ? currencyObj.getString("number") : null);
			detail.put("currency_name", currencyObj != null ? currencyObj.getString("name") : null);
			detail.put("base_currency", baseCurrencyObj != null ? baseCurrencyObj.getString("number") : null);
			detail.put("base_currency_name", baseCurrencyObj != null ? baseCurrencyObj.getString("name") : null);
			detail.put("exchange_rate", exchangeRate);

			// Each entry becomes one map in the entries list, in the order of the record's entry
			// collection.
			DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entry");
			List<Map<String, Object>> entries = new ArrayList<>(entryCol.size());
			for (DynamicObject entry : entryCol) {
				Map<String, Object> entryMap = new LinkedHashMap<>(16);
				DynamicObject entryCurrencyObj = entry.getDynamicObject("currency");
				entryMap.put("asst_bill_id", entry.getLong("billid"));
				entryMap.put("asst_bill_no", entry.getString("billnum"));
				entryMap.put("asst_bill_entity", entry.getString("e_billentity"));
				entryMap.put("settle_amt", entry.getBigDecimal("settleamt"));
				entryMap.put("local_settle_amt", entry.getBigDecimal("localsettleamt"));
				entryMap.put("e_swappl", entry.getBigDecimal("e_swappl"));
				entryMap.put("e_currency", entryCurrencyObj != null ? entryCurrencyObj.getString("number") : null);
				entryMap.put("e_currency_name", entryCurrencyObj != null ? entryCurrencyObj.getString("name") : null);
				entryMap.put("e_exchange_rate", entry.getBigDecimal("e_exchangerate"));
				entries.add(entryMap);
			}
			detail.put("entries", entries);
			details.add(detail);
		}
		return details;
	}
}
