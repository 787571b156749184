/*
 * Builds reversing trading-tax records (msbd_tradingtaxrecord) for adjusting write-off bills on
 * the receivable side, based on the tax records of the ar_busbill entries they point to.
 * processWoffBillTradingTax filters the bills. processSingleWoffBill loads the linked source
 * entries and uses buildWoffEntryTaxInfo to sort each entry into a full or a partial write-off.
 * The two process methods then fetch the source tax records and build one new record per entry.
 * Full write-offs copy the source tax rows with negated amounts; partial ones scale them by a
 * ratio and adjust rounding using totals already booked by earlier write-off bills of the same
 * source bills. Each group is inserted in one batch inside a handle from TXMocker.requiresNew, and
 * addTradingTaxFields lists the bill fields this work reads.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.tx.TXMocker;

/**
 * 冲回单交易税金服务
 * 处理冲回单上单的交易税金生成逻辑
 */
public class BusBillWoffTradingTaxService {

	private static final Log logger = LogFactory.getLog(BusBillWoffTradingTaxService.class);

	// ==================== 一、公共方法 ====================

	/**
	 * 处理冲回单交易税金
	 * 调用入口
	 *
	 * @param woffBills 上单后的冲回单数组
	 * @param isAr      是否应收类型（true=应收，false=应付）
	 */
	public void processWoffBillTradingTax(DynamicObject[] woffBills, boolean isAr) {
		// Null or empty input does nothing, so callers need not check before calling.
		if (woffBills == null || woffBills.length == 0) {
			return;
		}

		// 暂时屏蔽应付计税逻辑，只处理应收
		if (!isAr) {
			// With isAr false the method returns here, so the ap_busbill branches further down are
			// never reached through this entry point.
			logger.info("应付计税逻辑暂时屏蔽，跳过处理");
			return;
		}

		// 逐个处理冲回单（使用for each）
		for (DynamicObject woffBill : woffBills) {
			// 仅处理调整单
			if (!woffBill.getBoolean("isadjust")) {
				// Bills whose isadjust flag is false are skipped. Each bill is handled on its own,
				// so a skipped or empty bill does not stop the rest.
				continue;
			}

			// 处理单个冲回单
			processSingleWoffBill(woffBill, isAr);
		}
	}

	// ==================== 二、核心处理方法 ====================

	/**
	 * 处理单个冲回单的交易税金
	 * 核心处理流程
	 */
	private void processSingleWoffBill(DynamicObject woffBill, boolean isAr) {
		String billNo = woffBill.getString("billno");
		logger.info("开始处理冲回单交易税金，单据编号：{}", billNo);

		// 获取冲回单分录
		DynamicObjectCollection entries = woffBill.getDynamicObjectCollection("entry");
		if (entries == null || entries.isEmpty()) {
			logger.info("冲回单无分录，跳过处理，单据编号：{}", billNo);
			return;
		}

		// 判断按数量/按金额（从付款属性获取）
		boolean isBasedOnAmt = woffBill.getBoolean("payproperty.isbasedonamt");

		// 判断是否启用交易税金
		Long orgId = woffBill.getLong("org.id");
		String billEntity = woffBill.getDataEntityType().getName();
		// The check runs per bill with that bill's own org and entity name, so bills of different
		// orgs in one call can take different paths.
		if (!TradingTaxServiceHelper.isEnableTracingTax(orgId, billEntity, "msbd_tradingtaxrecord")) {
			logger.info("组织{}未启用交易税金，跳过处理", orgId);
			return;
		}

		// 按分录分类冲回单
		int entrySize = entries.size();
		List<WoffEntryTaxInfo> fullWoffEntries = new ArrayList<>(entrySize);    // 全额冲回
		List<WoffEntryTaxInfo> partialWoffEntries = new ArrayList<>(entrySize); // 部分冲回

		// 收集源分录ID用于批量查询
		Set<Long> srcBusEntryIds = new HashSet<>(entrySize);
		// The first pass only gathers source entry ids, so all source entries are read in one
		// query instead of one per entry.
		for (DynamicObject entry : entries) {
			Long srcBusEntryId = entry.getLong("e_srcentryid");
			// A null or zero e_srcentryid counts as having no source link, and such an entry never
			// gets a tax record.
			if (srcBusEntryId != null && srcBusEntryId != 0) {
				srcBusEntryIds.add(srcBusEntryId);
			}
		}

		if (srcBusEntryIds.isEmpty()) {
			logger.info("冲回单无源暂估单分录关联，跳过处理，单据编号：{}", billNo);
			return;
		}

		// 批量查询源业务单分录
		String srcBusEntity = isAr ? "ar_busbill" : "ap_busbill";
		// The map is keyed by source entry id and holds only the requested entries, not their
		// sibling entries in the same bill.
		Map<Long, DynamicObject> srcBusEntryMap = querySrcBusEntries(srcBusEntity, srcBusEntryIds);

		// 分类处理每条分录
		for (DynamicObject entry : entries) {
			Long srcBusEntryId = entry.getLong("e_srcentryid");
			if (srcBusEntryId == null || srcBusEntryId == 0) {
				continue;
			}

			DynamicObject srcBusEntry = srcBusEntryMap.get(srcBusEntryId);
			// A linked entry that the query did not return is skipped without a log line, so no
			// record is made for it.
			if (srcBusEntry == null) {
				continue;
			}

			// 构建分录信息
			WoffEntryTaxInfo taxInfo = buildWoffEntryTaxInfo(woffBill, entry, srcBusEntry, isBasedOnAmt);

			// Each entry goes to exactly one group. When a bill has both, full write-offs are
			// written before partial ones, in two separate inserts.
			if (taxInfo.isFullWoff) {
				fullWoffEntries.add(taxInfo);
			} else {
				partialWoffEntries.add(taxInfo);
			}
		}

		// 处理全额冲回
		if (!fullWoffEntries.isEmpty()) {
			processFullWoffTradingTax(woffBill, fullWoffEntries, isAr);
		}

		// 处理部分冲回
		if (!partialWoffEntries.isEmpty()) {
			processPartialWoffTradingTax(woffBill, partialWoffEntries, isAr);
		}
	}

	// ==================== 四、部分冲回处理方法 ====================

	/**
	 * 处理部分冲回交易税金
	 * 为部分冲回的分录生成负数税金记录，根据冲回比率计算
	 */
	private void processPartialWoffTradingTax(DynamicObject woffBill, List<WoffEntryTaxInfo> partialWoffEntries, boolean isAr) {
		String woffBillNo = woffBill.getString("billno");
		logger.info("处理部分冲回交易税金，冲回单编号：{}，部分冲回分录数量：{}", woffBillNo, partialWoffEntries.size());

		// 收集源业务单分录ID和源业务单ID，用于批量查询
		int entrySize = partialWoffEntries.size();
		Set<Long> srcBusEntryIds = new HashSet<>(entrySize);
		// Bill ids are held as Object because both the helper call and the later QFilter take a
		// Set<Object>.
		Set<Object> srcBusIds = new HashSet<>(entrySize);
		for (WoffEntryTaxInfo taxInfo : partialWoffEntries) {
			srcBusEntryIds.add(taxInfo.srcBusEntryId);
			srcBusIds.add(taxInfo.srcBusId);
		}

		// 批量查询源暂估单的交易税金记录（原始单据）
		String srcBusEntity = isAr ? "ar_busbill" : "ap_busbill";
		// The entry id set is passed as a fresh copy, so the helper receives its own set rather
		// than the local one.
		DynamicObject[] srcTaxRecords = TradingTaxServiceHelper.getTradingTaxRecords(
				srcBusEntity, srcBusIds, new HashSet<>(srcBusEntryIds), "msbd_tradingtaxrecord");

		if (srcTaxRecords == null || srcTaxRecords.length == 0) {
			logger.info("源暂估单无交易税金记录，跳过处理，冲回单编号：{}", woffBillNo);
			return;
		}

		// 构建源分录ID到税金记录的映射
		Map<Long, DynamicObject> srcEntryToTaxRecordMap = new HashMap<>(srcTaxRecords.length);
		for (DynamicObject taxRecord : srcTaxRecords) {
			Long srcEntryId = taxRecord.getLong("bizbillentryid");
			// If two source records carry the same bizbillentryid, the later one in the array
			// replaces the earlier, so each entry is scaled from a single record.
			srcEntryToTaxRecordMap.put(srcEntryId, taxRecord);
		}

		// 查询已存在的冲回单交易税金记录
		String woffEntity = woffBill.getDataEntityType().getName();
		// Finds tax records of other effective adjusting self write-off bills on the same source
		// bills, so the last partial write-off can book only what is left.
		Map<Long, List<DynamicObject>> existingWoffTaxRecordsMap = queryExistingWoffTaxRecords(woffEntity, srcBusIds);

		// 计算已冲回的税金总额
		int existingMapSize = existingWoffTaxRecordsMap.size();
		Map<Long, BigDecimal> existingTaxSumMap = new HashMap<>(existingMapSize);
		Map<Long, BigDecimal> existingDeductibleTaxSumMap = new HashMap<>(existingMapSize);
		// Fills the two empty maps in place. A source entry with no earlier write-off is simply
		// absent and reads as zero below.
		calculateExistingTaxSum(existingWoffTaxRecordsMap, existingTaxSumMap, existingDeductibleTaxSumMap);

		// 获取币别精度
		int precision = getCurrencyPrecision(woffBill);

		// 为每个部分冲回分录创建负数税金记录
		List<DynamicObject> woffTaxRecords = new ArrayList<>(entrySize);
		// One timestamp for all records of this bill, so they all share the same taxcalcdate.
		Date now = new Date();

		// 提前提取常用字段，避免重复获取
		Long woffBillId = woffBill.getLong("id");
		String woffBillNoStr = woffBill.getString("billno");
		DynamicObject org = woffBill.getDynamicObject("org");
		DynamicObject currency = woffBill.getDynamicObject("currency");

		// 逐个处理每条部分冲回分录（使用for each）
		for (WoffEntryTaxInfo taxInfo : partialWoffEntries) {
			// 查找源暂估单的税金记录
			DynamicObject srcTaxRecord = srcEntryToTaxRecordMap.get(taxInfo.srcBusEntryId);
			if (srcTaxRecord == null) {
				logger.info("源暂估单分录无交易税金记录，跳过，分录ID：{}", taxInfo.srcBusEntryId);
				continue;
			}

			// 计算冲回比率（按金额或按数量）
			BigDecimal ratio = calculateRatio(taxInfo);
			// Example: a write-off of -30 against a source tax-inclusive amount of 120 gives a
			// ratio of 0.2500000000 for this entry.
			logger.info("部分冲回分摊比率：{}，冲回单分录ID：{}", ratio, taxInfo.woffEntryId);

			// 获取之前已冲回的税金总额（从数据库查询）
			BigDecimal existingTaxSum = existingTaxSumMap.getOrDefault(taxInfo.srcBusEntryId, BigDecimal.ZERO);
			BigDecimal existingDeductibleTaxSum = existingDeductibleTaxSumMap.getOrDefault(taxInfo.srcBusEntryId, BigDecimal.ZERO);

			// 判断是否最后一次冲回（用于尾差处理）
			boolean isLastWoff = isLastWoff(taxInfo, srcTaxRecord, existingTaxSum, ratio, precision);

			// 创建冲回单交易税金记录，传入已存在的冲回金额
			DynamicObject woffTaxRecord = createWoffTaxRecord(woffEntity, woffBillId, woffBillNoStr, taxInfo,
					srcTaxRecord, ratio, precision, now, org, currency, isLastWoff,
					existingTaxSum, existingDeductibleTaxSum);
			woffTaxRecords.add(woffTaxRecord);
		}

		// 批量保存所有冲回单交易税金记录
		if (!woffTaxRecords.isEmpty()) {
			// The insert runs inside a handle from TXMocker.requiresNew, and try-with-resources
			// closes it even when the insert throws. Nothing is inserted when every entry was
			// skipped.
			try (TXHandle ignored = TXMocker.requiresNew("woff_tradingtax_partial")){
				TradingTaxServiceHelper.insertTaxcRecordsAndPointer("msbd_tradingtaxrecord", woffTaxRecords);
				logger.info("冲回单交易税金记录保存成功，数量：{}", woffTaxRecords.size());
			}
		}
	}

	/**
	 * 查询已存在的冲回单交易税金记录
	 * 用于部分冲回时计算已冲回的税金总额
	 */
	protected Map<Long, List<DynamicObject>> queryExistingWoffTaxRecords(String woffEntity, Set<Object> srcBusIds) {
		// 第一步：根据源业务单ID，查询所有相关的冲回单（上单后的冲回单）
		Map<Long, List<DynamicObject>> resultMap = new HashMap<>();

		// 处理srcBusIds为null或空的情况
		if (srcBusIds == null || srcBusIds.isEmpty()) {
			// With no source bills there is nothing to match, and the empty map means no earlier
			// write-offs.
			return resultMap;
		}

		String selector = "id,billno,entry.id,entry.e_srcentryid,entry.e_srcbillid";
		// Only bills meeting all four conditions count: linked to one of the source bills,
		// adjusting, self write-off, and status C.
		QFilter filter = new QFilter("entry.e_srcbillid", QCP.in, srcBusIds);
		filter.and("isadjust", QCP.equals, true);
		filter.and("isselfwoff", QCP.equals, true);
		filter.and("billstatus", QCP.equals, "C"); // 已生效

		DynamicObject[] woffBills = BusinessDataServiceHelper.load(woffEntity, selector, new QFilter[]{filter});

		if (woffBills == null || woffBills.length == 0) {
			return resultMap;
		}

		// 第二步：提取冲回单ID
		Set<Object> woffBillIds = new HashSet<>(woffBills.length);
		for (DynamicObject woffBill : woffBills) {
			// Bill ids feed the pointer lookup, which links each write-off bill to its tax
			// records.
			woffBillIds.add(woffBill.getLong("id"));
		}

		// 第三步：查询冲回单的交易税金指针，获取对应的税金记录
		DynamicObject[] woffPointers = TradingTaxServiceHelper.getTradingTaxPointer(woffEntity, woffBillIds, null);
		if (woffPointers == null || woffPointers.length == 0) {
			return resultMap;
		}

		// 第四步：获取税金记录ID
		Set<Object> taxRecordIds = new HashSet<>(woffPointers.length);
		for (DynamicObject pointer : woffPointers) {
			// The pointer field is read as a tax record id and becomes the id filter of the record
			// query below.
			taxRecordIds.add(pointer.getLong("pointer"));
		}

		// 第五步：批量查询冲回单交易税金记录
		DynamicObject[] taxRecords = BusinessDataServiceHelper.load("msbd_tradingtaxrecord", 
			"id,tradingtaxrentry.tax,tradingtaxrentry.deductibletax,tradingtaxrentry.nondeductibletax,bizbillentryid",
			new QFilter("id", QCP.in, taxRecordIds).toArray());

		// 第六步：构建税金记录映射
		if (taxRecords == null) {
			return resultMap;
		}
		
		// 构建冲回单分录ID到税金记录的映射
		Map<Long, DynamicObject> woffEntryIdToTaxRecordMap = new HashMap<>(woffPointers.length);
		for (DynamicObject pointer : woffPointers) {
			Long taxRecordId = pointer.getLong("pointer");
			
			// Each pointer scans the loaded records linearly, so the work grows with pointers
			// times records.
			for (DynamicObject taxRecord : taxRecords) {
				// 按字符串比较ID，避免类型不一致
				if (String.valueOf(taxRecord.getLong("id")).equals(String.valueOf(taxRecordId))) {
					// The map is keyed by the write-off entry id the record points at, so each
					// entry keeps its own record.
					woffEntryIdToTaxRecordMap.put(taxRecord.getLong("bizbillentryid"), taxRecord);
					break;
				}
			}
		}

		// 第七步：构建源分录ID到税金记录的映射
		for (DynamicObject woffBill : woffBills) {
			DynamicObjectCollection entries = woffBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				DynamicObject taxRecord = woffEntryIdToTaxRecordMap.get(entry.getLong("id"));
				Long srcEntryId = entry.getLong("e_srcentryid");
				if (taxRecord != null && srcEntryId != null && srcEntryId != 0) {
					// Each write-off entry line adds its own record under its source entry id.
					resultMap.computeIfAbsent(srcEntryId, k -> new ArrayList<>()).add(taxRecord);
				}
			}
		}

		return resultMap;
	}

	/**
	 * 计算已存在的冲回税金总额
	 */
	protected void calculateExistingTaxSum(Map<Long, List<DynamicObject>> existingWoffTaxRecordsMap,
										   Map<Long, BigDecimal> existingTaxSumMap,
										   Map<Long, BigDecimal> existingDeductibleTaxSumMap) {
		// 处理existingWoffTaxRecordsMap为null或空的情况
		if (existingWoffTaxRecordsMap == null || existingWoffTaxRecordsMap.isEmpty()) {
			return;
		}
		
		// Each key's records are summed with plain BigDecimal add, with no rounding, so stored
		// scales carry through to the totals.
		for (Map.Entry<Long, List<DynamicObject>> entry : existingWoffTaxRecordsMap.entrySet()) {
			Long srcEntryId = entry.getKey();
			List<DynamicObject> taxRecords = entry.getValue();

			BigDecimal taxSum = BigDecimal.ZERO;
			BigDecimal deductibleTaxSum = BigDecimal.ZERO;

			for (DynamicObject taxRecord : taxRecords) {
				DynamicObjectCollection taxEntries = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
				for (DynamicObject taxEntry : taxEntries) {
					BigDecimal tax = taxEntry.getBigDecimal("tax");
					BigDecimal deductibleTax = taxEntry.getBigDecimal("deductibletax");

					// A null tax or deductible tax on a row adds nothing, so missing amounts count
					// as zero.
					if (tax != null) {
						taxSum = taxSum.add(tax);
					}
					if (deductibleTax != null) {
						deductibleTaxSum = deductibleTaxSum.add(deductibleTax);
					}
				}
			}

			// Both output maps get an entry for every key, even when the sum is zero.
			existingTaxSumMap.put(srcEntryId, taxSum);
			existingDeductibleTaxSumMap.put(srcEntryId, deductibleTaxSum);
		}
	}

	// ==================== 三、全额冲回处理方法 ====================

	/**
	 * 处理全额冲回交易税金
	 * 直接生成负数税金记录，金额为源税金记录的负数
	 */
	private void processFullWoffTradingTax(DynamicObject woffBill, List<WoffEntryTaxInfo> fullWoffEntries, boolean isAr) {
		String woffBillNo = woffBill.getString("billno");
		logger.info("处理全额冲回交易税金，冲回单编号：{}，全额冲回分录数量：{}", woffBillNo, fullWoffEntries.size());

		// 收集源业务单分录ID和源业务单ID，用于批量查询
		int entrySize = fullWoffEntries.size();
		Set<Long> srcBusEntryIds = new HashSet<>(entrySize);
		Set<Object> srcBusIds = new HashSet<>(entrySize);
		for (WoffEntryTaxInfo taxInfo : fullWoffEntries) {
			srcBusEntryIds.add(taxInfo.srcBusEntryId);
			srcBusIds.add(taxInfo.srcBusId);
		}

		// 批量查询源暂估单的交易税金记录（原始单据）
		String srcBusEntity = isAr ? "ar_busbill" : "ap_busbill";
		// Same lookup as the partial path, but earlier write-offs are not read here, because a
		// full write-off always negates the whole source record.
		DynamicObject[] srcTaxRecords = TradingTaxServiceHelper.getTradingTaxRecords(srcBusEntity, srcBusIds,
				new HashSet<>(srcBusEntryIds), "msbd_tradingtaxrecord");

		if (srcTaxRecords == null || srcTaxRecords.length == 0) {
			logger.info("源暂估单无交易税金记录，跳过处理，冲回单编号：{}", woffBillNo);
			return;
		}

		// 构建源分录ID到税金记录的映射
		Map<Long, DynamicObject> srcEntryToTaxRecordMap = new HashMap<>(srcTaxRecords.length);
		for (DynamicObject taxRecord : srcTaxRecords) {
			Long srcEntryId = taxRecord.getLong("bizbillentryid");
			srcEntryToTaxRecordMap.put(srcEntryId, taxRecord);
		}

		// 为每个全额冲回分录创建负数税金记录
		List<DynamicObject> woffTaxRecords = new ArrayList<>(entrySize);
		Date now = new Date();
		
		// 提前提取常用字段，避免重复获取
		String woffEntity = woffBill.getDataEntityType().getName();
		Long woffBillId = woffBill.getLong("id");
		DynamicObject org = woffBill.getDynamicObject("org");
		DynamicObject currency = woffBill.getDynamicObject("currency");

		// 逐个处理每条全额冲回分录（使用for each）
		for (WoffEntryTaxInfo taxInfo : fullWoffEntries) {
			// 查找源暂估单的税金记录
			DynamicObject srcTaxRecord = srcEntryToTaxRecordMap.get(taxInfo.srcBusEntryId);
			// An entry whose source entry has no tax record produces nothing. This is logged, not
			// raised as an error.
			if (srcTaxRecord == null) {
				logger.info("源暂估单分录无交易税金记录，跳过，分录ID：{}", taxInfo.srcBusEntryId);
				continue;
			}

			// 创建冲回单交易税金记录
			DynamicObject woffTaxRecord = createFullWoffTaxRecord(woffEntity, woffBillId, woffBillNo,
					taxInfo, srcTaxRecord, now, org, currency);
			woffTaxRecords.add(woffTaxRecord);
		}

		// 批量保存所有冲回单交易税金记录
		if (!woffTaxRecords.isEmpty()) {
			// Full write-offs use their own named handle, separate from the one the partial path
			// opens.
			try (TXHandle ignored = TXMocker.requiresNew("woff_tradingtax_full")) {
				TradingTaxServiceHelper.insertTaxcRecordsAndPointer("msbd_tradingtaxrecord", woffTaxRecords);
				logger.info("冲回单交易税金记录保存成功，数量：{}", woffTaxRecords.size());
			}
		}
	}

	/**
	 * 创建全额冲回交易税金记录
	 */
	private DynamicObject createFullWoffTaxRecord(String woffEntity, Long woffBillId, String woffBillNo,
												  WoffEntryTaxInfo taxInfo, DynamicObject srcTaxRecord, Date now,
												  DynamicObject org, DynamicObject currency) {
		// 创建冲回单交易税金记录
		DynamicObject woffTaxRecord = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxrecord");
		// The record number is the write-off bill number plus "_" and the entry seq, so an entry
		// with seq 3 gives a number ending in "_3", and each bill gets one record per written-off
		// entry.
		woffTaxRecord.set("billno", woffBillNo + "_" + taxInfo.woffEntrySeq);
		woffTaxRecord.set("taxcalcdate", now);
		woffTaxRecord.set("org", org);
		// A new bos_entityobject with only its id set to the write-off entity name serves as the
		// bizbillentity reference.
		DynamicObject bizbillentity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		bizbillentity.set("id", woffEntity);
		woffTaxRecord.set("bizbillentity", bizbillentity);
		woffTaxRecord.set("bizbillno", woffBillNo);
		woffTaxRecord.set("bizbillid", woffBillId);
		woffTaxRecord.set("bizbillentry", "entry");
		woffTaxRecord.set("bizbillentryseq", taxInfo.woffEntrySeq);
		// The record points at the write-off entry, not the source entry.
		// queryExistingWoffTaxRecords later reaches it through the bill's pointer and then maps it
		// back by e_srcentryid.
		woffTaxRecord.set("bizbillentryid", taxInfo.woffEntryId);

		woffTaxRecord.set("currency", currency);

		// 复制源税金分录，金额为负数
		DynamicObjectCollection srcTaxEntries = srcTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
		// The target collection is cleared first, so the record ends up with exactly one row per
		// source row.
		DynamicObjectCollection woffTaxEntries = woffTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
		// 清空默认创建的空行
		woffTaxEntries.clear();

		// 复制所有税金分录，金额取反
		for (DynamicObject srcTaxEntry : srcTaxEntries) {
			// 创建新行：使用DynamicObject构造函数，然后add到集合
			DynamicObject woffTaxEntry = new DynamicObject(woffTaxEntries.getDynamicObjectType());
			// Each row is appended before its fields are set. Every field below is then written
			// onto the appended row.
			woffTaxEntries.add(woffTaxEntry);
			woffTaxEntry.set("taxcode", srcTaxEntry.getDynamicObject("taxcode"));
			woffTaxEntry.set("taxrateid", srcTaxEntry.getDynamicObject("taxrateid"));
			woffTaxEntry.set("taxrate", srcTaxEntry.getBigDecimal("taxrate"));
			woffTaxEntry.set("taxcalcype", srcTaxEntry.getString("taxcalcype"));

			// 税金金额取反
			BigDecimal srcTax = srcTaxEntry.getBigDecimal("tax");
			BigDecimal srcDeductibleTax = srcTaxEntry.getBigDecimal("deductibletax");
			BigDecimal srcNonDeductibleTax = srcTaxEntry.getBigDecimal("nondeductibletax");

			// Null source amounts become zero rather than staying null. For example, tax 13.00
			// becomes -13.00 and a missing deductible tax becomes 0.
			BigDecimal woffTax = srcTax != null ? srcTax.negate() : BigDecimal.ZERO;
			BigDecimal woffDeductibleTax = srcDeductibleTax != null ? srcDeductibleTax.negate() : BigDecimal.ZERO;
			BigDecimal woffNonDeductibleTax = srcNonDeductibleTax != null ? srcNonDeductibleTax.negate() : BigDecimal.ZERO;

			woffTaxEntry.set("tax", woffTax);
			woffTaxEntry.set("deductibletax", woffDeductibleTax);
			woffTaxEntry.set("nondeductibletax", woffNonDeductibleTax);
			// Rows are marked "split", the same marker the partial path sets.
			woffTaxEntry.set("taxsource", "split");

			// 关联冲回单分录
			woffTaxEntry.set("bizbillentryid_e", taxInfo.woffEntryId);
			woffTaxEntry.set("bizbillentryseq_e", taxInfo.woffEntrySeq);

			logger.info("创建全额冲回税金分录：冲回单分录ID={}，源税额={}，冲回税额={}，源可抵扣税额={}，冲回可抵扣税额={}",
					taxInfo.woffEntryId, srcTax, woffTax, srcDeductibleTax, woffDeductibleTax);
		}

		return woffTaxRecord;
	}

	// ==================== 五、查询和数据处理方法 ====================

	/**
	 * 批量查询源业务单分录
	 */
	private Map<Long, DynamicObject> querySrcBusEntries(String srcBusEntity, Set<Long> srcBusEntryIds) {
		// 初始化返回Map，预计算初始容量
		Map<Long, DynamicObject> resultMap = new HashMap<>(srcBusEntryIds.size());

		// 构建查询条件，查询字段
		String selector = "id,entry.id,entry.e_quantity,entry.e_amount,entry.e_recamount,entry.e_tax,entry.e_taxlocalamt,entry.e_localamt,entry.e_reclocalamt";
		// Filtering on entry.id loads each matching source bill once, so several requested entries
		// in one bill come back inside one object.
		QFilter filter = new QFilter("entry.id", QCP.in, srcBusEntryIds);

		// 批量查询源业务单
		DynamicObject[] srcBusBills = BusinessDataServiceHelper.load(srcBusEntity, selector, new QFilter[]{filter});

		// 遍历结果，构建分录ID到分录数据的映射
		for (DynamicObject srcBusBill : srcBusBills) {
			DynamicObjectCollection entries = srcBusBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				Long entryId = entry.getLong("id");
				// The loaded bills may carry other entries too, so only the requested ids are put
				// into the map.
				if (srcBusEntryIds.contains(entryId)) {
					resultMap.put(entryId, entry);
				}
			}
		}

		return resultMap;
	}

	/**
	 * 构建冲回分录税金信息，并判断是否全额冲回
	 */
	private WoffEntryTaxInfo buildWoffEntryTaxInfo(DynamicObject woffBill, DynamicObject woffEntry,
												   DynamicObject srcBusEntry, boolean isBasedOnAmt) {
		WoffEntryTaxInfo taxInfo = new WoffEntryTaxInfo();
		taxInfo.woffBillId = woffBill.getLong("id");
		taxInfo.woffBillNo = woffBill.getString("billno");
		taxInfo.woffEntryId = woffEntry.getLong("id");
		// The seq feeds the record number and the bizbillentryseq fields of the record and its
		// rows.
		taxInfo.woffEntrySeq = woffEntry.getInt("seq");
		taxInfo.srcBusEntryId = woffEntry.getLong("e_srcentryid");
		// srcBusId becomes part of the bill id set used for the tax-record lookup and for the
		// query of earlier write-offs.
		taxInfo.srcBusId = woffEntry.getLong("e_srcbillid");

		BigDecimal woffQuantity = woffEntry.getBigDecimal("e_quantity");
		BigDecimal woffAmount = woffEntry.getBigDecimal("e_amount");
		BigDecimal woffRecAmount = woffEntry.getBigDecimal("e_recamount");
		BigDecimal woffTax = woffEntry.getBigDecimal("e_tax");

		BigDecimal srcQuantity = srcBusEntry.getBigDecimal("e_quantity");
		BigDecimal srcAmount = srcBusEntry.getBigDecimal("e_amount");
		BigDecimal srcRecAmount = srcBusEntry.getBigDecimal("e_recamount");

		// 按金额比较价税合计，按数量比较数量，绝对值相等即为全额冲回
		boolean isFullWoff = false;
		if (isBasedOnAmt) {
			// A full write-off needs equal magnitudes. For example, -120.00 against 120 counts as
			// full, while -119.99 is partial.
			isFullWoff = compareAbsoluteValue(woffRecAmount, srcRecAmount);
		} else {
			isFullWoff = compareAbsoluteValue(woffQuantity, srcQuantity);
		}

		taxInfo.isFullWoff = isFullWoff;
		taxInfo.isBasedOnAmt = isBasedOnAmt;
		taxInfo.woffQuantity = woffQuantity;
		taxInfo.woffAmount = woffAmount;
		taxInfo.woffRecAmount = woffRecAmount;
		taxInfo.woffTax = woffTax;
		taxInfo.srcQuantity = srcQuantity;
		taxInfo.srcAmount = srcAmount;
		taxInfo.srcRecAmount = srcRecAmount;
		return taxInfo;
	}

	/**
	 * 比较两个数值的绝对值是否相等，任一为null时返回false
	 */
	private boolean compareAbsoluteValue(BigDecimal value1, BigDecimal value2) {
		if (value1 == null || value2 == null) {
			return false;
		}
		// compareTo ignores scale and abs ignores sign, and a null on either side always makes the
		// entry partial.
		return value1.abs().compareTo(value2.abs()) == 0;
	}

	/**
	 * 计算冲回比率
	 * 按金额：| 冲回分录价税合计 | / 源单分录价税合计；按数量：| 冲回分录数量 | / 源单分录数量
	 */
	private BigDecimal calculateRatio(WoffEntryTaxInfo taxInfo) {
		BigDecimal ratio = BigDecimal.ZERO;

		if (taxInfo.isBasedOnAmt) {
			// 按金额：| 冲回分录价税合计 | / 源单分录价税合计
			if (taxInfo.srcRecAmount != null && taxInfo.srcRecAmount.compareTo(BigDecimal.ZERO) != 0) {
				// Only the numerator takes abs, so the ratio's sign follows the source amount. Ten
				// decimals, HALF_UP: -30 against 120 gives 0.2500000000. A null or zero source
				// leaves the ratio at zero.
				ratio = taxInfo.woffRecAmount.abs()
						.divide(taxInfo.srcRecAmount, 10, RoundingMode.HALF_UP);
			}
		} else {
			// 按数量：| 冲回单分录数量 | / 源单分录数量
			if (taxInfo.srcQuantity != null && taxInfo.srcQuantity.compareTo(BigDecimal.ZERO) != 0) {
				// For example, a quantity of -3 against a source of 8 gives 0.3750000000. A null
				// or zero source quantity leaves the ratio at zero.
				ratio = taxInfo.woffQuantity.abs()
						.divide(taxInfo.srcQuantity, 10, RoundingMode.HALF_UP);
			}
		}

		return ratio;
	}

	/**
	 * 判断是否最后一次冲回
	 * 当 (已冲回税额 + 本次冲回税额) >= 源暂估税总额，
	 * 或两者差额小于币别精度的最小单位时，为最后一次冲回（处理尾差）
	 */
	private boolean isLastWoff(WoffEntryTaxInfo taxInfo, DynamicObject srcTaxRecord,
							   BigDecimal existingTaxSum, BigDecimal currentRatio, int precision) {
		// 获取源暂估单的税金总额
		BigDecimal srcTaxTotal = BigDecimal.ZERO;
		// Sums tax over every row of the source record, treating null as zero, so the test works
		// on whole-record totals.
		DynamicObjectCollection srcTaxEntries = srcTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
		// Example at precision 2, with rows of 60 and 40: the total is 100, and a ratio of 0.25
		// gives a current tax of 25.00. With existing 0 the sum 25.00 is below 100 and more than
		// 0.01 away, so this is not the last write-off. With existing -80 the sum is 105.00, which
		// is at least 100, so it is the last.
		for (DynamicObject srcTaxEntry : srcTaxEntries) {
			BigDecimal tax = srcTaxEntry.getBigDecimal("tax");
			if (tax != null) {
				srcTaxTotal = srcTaxTotal.add(tax);
			}
		}

		// 计算本次冲回的税金
		BigDecimal currentTax = srcTaxTotal.multiply(currentRatio).setScale(precision, RoundingMode.HALF_UP);

		// 计算冲回后的总额 = 已冲回税金额 + 本次冲回税金额
		BigDecimal totalWoffTax = currentTax.subtract(existingTaxSum);

		// 冲回后总额达到源暂估税总额，或差额小于最小精度单位，为最后一次冲回
		boolean isLast = totalWoffTax.compareTo(srcTaxTotal) >= 0 ||
				srcTaxTotal.subtract(totalWoffTax).abs().compareTo(BigDecimal.ONE.movePointLeft(precision)) < 0;

		logger.info("判断是否最后一次冲回：源暂估税额={}，已冲回税额={}，当前税额={}，是否最后一次={}",
				srcTaxTotal, existingTaxSum, currentTax, isLast);

		return isLast;
	}

	/**
	 * 创建冲回单交易税金记录
	 * @param woffEntity 单据标识
	 * @param woffBillId 冲回单ID
	 * @param woffBillNo 单据编号
	 * @param taxInfo 冲回分录信息
	 * @param srcTaxRecord 源暂估单税金记录
	 * @param ratio 比率
	 * @param precision 精度
	 * @param now 当前时间
	 * @param org 组织
	 * @param currency 币别
	 * @param isLastWoff 是否最后一次冲回
	 * @param existingTaxSum 已存在的冲回税金总额（从数据库查询）
	 * @param existingDeductibleTaxSum 已存在的冲回可抵扣税金总额
	 */
	protected DynamicObject createWoffTaxRecord(String woffEntity, Long woffBillId, String woffBillNo,
										WoffEntryTaxInfo taxInfo, DynamicObject srcTaxRecord,
										BigDecimal ratio, int precision, Date now,
										DynamicObject org, DynamicObject currency,
										boolean isLastWoff, BigDecimal existingTaxSum,
										BigDecimal existingDeductibleTaxSum) {
		// 创建冲回单交易税金记录
		DynamicObject woffTaxRecord = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxrecord");
		// Same numbering and header fields as the full-write-off record, so both kinds are found
		// the same way later.
		woffTaxRecord.set("billno", woffBillNo + "_" + taxInfo.woffEntrySeq);
		woffTaxRecord.set("taxcalcdate", now);
		woffTaxRecord.set("org", org);
		DynamicObject bizbillentity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		bizbillentity.set("id", woffEntity);
		woffTaxRecord.set("bizbillentity", bizbillentity);
		woffTaxRecord.set("bizbillno", woffBillNo);
		woffTaxRecord.set("bizbillid", woffBillId);
		woffTaxRecord.set("bizbillentry", "entry");
		woffTaxRecord.set("bizbillentryseq", taxInfo.woffEntrySeq);
		woffTaxRecord.set("bizbillentryid", taxInfo.woffEntryId);
		woffTaxRecord.set("currency", currency);

		// 复制源税金分录，金额乘以比率
		DynamicObjectCollection srcTaxEntries = srcTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
		DynamicObjectCollection woffTaxEntries = woffTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
		// 清空默认创建的空行
		woffTaxEntries.clear();

		// 计算源暂估单的税金总额和可抵扣税金总额（用于尾差计算）
		BigDecimal srcTaxTotal = BigDecimal.ZERO;
		BigDecimal srcDeductibleTaxTotal = BigDecimal.ZERO;
		// Totals over all source rows are taken before the row loop, because the last row of a
		// last write-off books the remainder of these totals.
		for (DynamicObject srcTaxEntry : srcTaxEntries) {
			BigDecimal tax = srcTaxEntry.getBigDecimal("tax");
			BigDecimal deductibleTax = srcTaxEntry.getBigDecimal("deductibletax");
			if (tax != null) {
				srcTaxTotal = srcTaxTotal.add(tax);
			}
			if (deductibleTax != null) {
				srcDeductibleTaxTotal = srcDeductibleTaxTotal.add(deductibleTax);
			}
		}

		// 已计算的冲回税额累计
		BigDecimal calculatedTaxSum = BigDecimal.ZERO;
		// Running sums over the rows already built, so the last row can take whatever of the
		// entry's tax remains.
		BigDecimal calculatedDeductibleTaxSum = BigDecimal.ZERO;

		// 遍历所有税金分录：先按比例计算前N-1条，最后一条按尾差逻辑处理
		int taxEntryCount = srcTaxEntries.size();
		int currentEntryIndex = 0;
		for (DynamicObject srcTaxEntry : srcTaxEntries) {
			currentEntryIndex++;
			// With a single source row, the first row is also the last, so it goes straight to the
			// remainder rule when the entry tax is set.
			boolean isLastTaxEntry = (currentEntryIndex == taxEntryCount);
			// 添加新行并获取新行对象（for each中使用addNew()）
			DynamicObject woffTaxEntry = woffTaxEntries.addNew();
			woffTaxEntry.set("taxcode", srcTaxEntry.getDynamicObject("taxcode"));
			woffTaxEntry.set("taxrateid", srcTaxEntry.getDynamicObject("taxrateid"));
			woffTaxEntry.set("taxrate", srcTaxEntry.getBigDecimal("taxrate"));
			woffTaxEntry.set("taxcalcype", srcTaxEntry.getString("taxcalcype"));

			// 金额 = 源金额 * 比率，最后一次冲回时特殊处理尾差
			BigDecimal srcTax = srcTaxEntry.getBigDecimal("tax");
			BigDecimal srcDeductibleTax = srcTaxEntry.getBigDecimal("deductibletax");

			// 处理null值，避免空指针异常
			if (srcTax == null) {
				// Null source amounts are treated as zero so the arithmetic below never meets
				// null.
				srcTax = BigDecimal.ZERO;
			}
			if (srcDeductibleTax == null) {
				srcDeductibleTax = BigDecimal.ZERO;
			}

			BigDecimal woffTax;
			BigDecimal woffDeductibleTax;
			BigDecimal woffNonDeductibleTax;

			if (isLastWoff) {
				// 最后一次冲回：前N-1条按比例，最后一条 = -(源单税额 + 已冲回税额) - 已计算金额，即冲掉剩余未冲回部分
				// 不可抵扣税额 = 税额 - 可抵扣税额
				woffTax = isLastTaxEntry ? srcTaxTotal.add(existingTaxSum).negate().subtract(calculatedTaxSum)
						: srcTax.multiply(ratio).setScale(precision, RoundingMode.HALF_UP).negate();
				woffDeductibleTax = isLastTaxEntry ? srcDeductibleTaxTotal.add(existingDeductibleTaxSum).negate().subtract(calculatedDeductibleTaxSum)
						: srcDeductibleTax.multiply(ratio).setScale(precision, RoundingMode.HALF_UP).negate();
				woffNonDeductibleTax = woffTax.subtract(woffDeductibleTax);

				// Each of the three amounts is clamped to zero on its own if positive, so this
				// branch never books a positive amount.
				if (woffTax.compareTo(BigDecimal.ZERO) > 0) {
					// 如果本次冲回税额为正，说明已冲回的已经超过或等于源单税额，本次冲回为0
					woffTax = BigDecimal.ZERO;
				}
				if (woffDeductibleTax.compareTo(BigDecimal.ZERO) > 0) {
					woffDeductibleTax = BigDecimal.ZERO;
				}
				if (woffNonDeductibleTax.compareTo(BigDecimal.ZERO) > 0) {
					woffNonDeductibleTax = BigDecimal.ZERO;
				}

				logger.info("最后一次冲回尾差处理：源暂估税额={}，已冲回税额={}，本次税额={}，本次可抵扣税额={}，本次不可抵扣税额={}",
						srcTaxTotal, existingTaxSum, woffTax, woffDeductibleTax, woffNonDeductibleTax);
			} else {
				// 非最后一次冲回：最后一条税金分录按冲回分录税额处理尾差
				if (isLastTaxEntry && taxInfo.woffTax != null) {
					// 最后一条分录的金额 = 冲回分录税额 - 已计算的金额
					woffTax = taxInfo.woffTax.subtract(calculatedTaxSum);
					// The row tax here is the entry's e_tax minus the earlier rows. Example: rows
					// of 30 and 20, ratio 0.25, precision 2. The first row gives -7.50, and with
					// e_tax -12.50 the last row gets -12.50 - (-7.50) = -5.00. Deductible tax is
					// still scaled from this row.
					woffDeductibleTax = srcDeductibleTax.multiply(ratio).setScale(precision, RoundingMode.HALF_UP).negate();
					woffNonDeductibleTax = woffTax.subtract(woffDeductibleTax);

					logger.info("最后一条税金分录尾差处理：冲回单分录税额={}，已计算税额之和={}，本次税额={}，本次可抵扣税额={}，本次不可抵扣税额={}",
							taxInfo.woffTax, calculatedTaxSum, woffTax, woffDeductibleTax, woffNonDeductibleTax);
				} else {
					// 非最后一条分录：按比例计算
					woffTax = srcTax.multiply(ratio).setScale(precision, RoundingMode.HALF_UP).negate();
					// Other rows, and the last row when e_tax is null, scale the source amount by
					// the ratio, round HALF_UP to the currency precision and negate it, so 30 ×
					// 0.25 gives -7.50. Non-deductible tax is the difference.
					woffDeductibleTax = srcDeductibleTax.multiply(ratio).setScale(precision, RoundingMode.HALF_UP).negate();
					woffNonDeductibleTax = woffTax.subtract(woffDeductibleTax);
				}
			}

			// 累计已计算的金额
			calculatedTaxSum = calculatedTaxSum.add(woffTax);
			// Accumulation happens after either branch, so the running sum always includes every
			// row built so far.
			calculatedDeductibleTaxSum = calculatedDeductibleTaxSum.add(woffDeductibleTax);

			woffTaxEntry.set("tax", woffTax);
			woffTaxEntry.set("deductibletax", woffDeductibleTax);
			woffTaxEntry.set("nondeductibletax", woffNonDeductibleTax);
			// Rows are marked "split", matching the full-write-off path.
			woffTaxEntry.set("taxsource", "split");

			// 关联冲回单分录
			woffTaxEntry.set("bizbillentryid_e", taxInfo.woffEntryId);
			woffTaxEntry.set("bizbillentryseq_e", taxInfo.woffEntrySeq);
		}

		return woffTaxRecord;
	}

	/**
	 * 获取币别精度
	 */
	private int getCurrencyPrecision(DynamicObject bill) {
		DynamicObject currency = bill.getDynamicObject("currency");
		if (currency != null) {
			// The currency's amtprecision sets the rounding scale. With no currency the default is
			// 2 decimals, which also makes 0.01 the threshold in isLastWoff.
			Integer precision = currency.getInt("amtprecision");
			return precision != null ? precision : 2;
		}
		return 2;
	}

	// ==================== 六、内部类 ====================

	/**
	 * 冲回分录税金信息
	 */
	protected static class WoffEntryTaxInfo {
		/**
		 * Filled once by buildWoffEntryTaxInfo and afterwards only read. The fields are
		 * package-private and have no accessors.
		 */
		Long woffBillId;
		String woffBillNo;
		Long woffEntryId;
		int woffEntrySeq;
		/**
		 * The key into both the source-entry map and the source tax-record map.
		 */
		Long srcBusEntryId;
		Long srcBusId;
		/**
		 * Decides which of the two process methods handles this entry.
		 */
		boolean isFullWoff;
		boolean isBasedOnAmt;
		BigDecimal woffQuantity;
		BigDecimal woffAmount;
		BigDecimal woffRecAmount;
		/**
		 * The write-off entry's e_tax. In a write-off that is not the last, it fixes the tax of
		 * the last row.
		 */
		BigDecimal woffTax;
		BigDecimal srcQuantity;
		BigDecimal srcAmount;
		BigDecimal srcRecAmount;
	}

	// ==================== 七、字段添加方法 ====================

	/**
	 * 添加交易税金需要的字段到字段列表
	 * 
	 * @param fieldKeys 字段列表
	 */
	public static void addTradingTaxFields(List<String> fieldKeys) {
		// 付款属性字段
		fieldKeys.add("payproperty");
		// 币别字段
		fieldKeys.add("currency");
		// 业务关联字段
		fieldKeys.add("isverifybusiness");
		// 是否调整字段
		fieldKeys.add("isadjust");
		// 明细字段：序号
		fieldKeys.add("entry.seq");
		// 明细字段：数量
		fieldKeys.add("entry.e_quantity");
		// 明细字段：金额
		fieldKeys.add("entry.e_amount");
		// 明细字段：价税合计
		fieldKeys.add("entry.e_recamount");
		// 明细字段：原币税额
		fieldKeys.add("entry.e_tax");
		// 明细字段：本位币税额
		fieldKeys.add("entry.e_taxlocalamt");
		// 明细字段：本位币金额
		fieldKeys.add("entry.e_localamt");
		// 明细字段：本位币价税合计
		fieldKeys.add("entry.e_reclocalamt");
		// 源单ID
		fieldKeys.add("entry.e_srcbillid");
		// 源单分录ID
		fieldKeys.add("entry.e_srcentryid");
	}
}
