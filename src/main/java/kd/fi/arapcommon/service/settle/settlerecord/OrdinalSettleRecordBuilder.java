/*
 * Builds settlement records by pairing each main bill entry that still has an unsettled amount
 * with every auxiliary entry the scheme's matcher accepts. It returns one record for each main
 * entry that has at least one match. Before matching, auxiliary entries are grouped into an index
 * and into org-and-currency buckets, so each main entry is tested only against a narrowed
 * candidate list. The index is keyed by core bill number, contract number, account party or a
 * composite scheme-field key. When the matcher is not an AbstractSettleMatcher, neither structure
 * is built and every auxiliary entry is a candidate. The inherited scheme and settleType are read
 * throughout, and the scheme's priority-by-dimension flag is toggled during the build.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.settle.MatchManager;
import kd.fi.arapcommon.service.settle.match.service.AbstractSettleMatcher;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class OrdinalSettleRecordBuilder extends AbstractSettleRecordBuilder {

	private static final Log logger = LogFactory.getLog(OrdinalSettleRecordBuilder.class);

	/**
	 * Runs one or two matching passes into a shared result list, then logs the candidate path used
	 * and the elapsed milliseconds.
	 */
	@Override
	protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
		long start = System.currentTimeMillis();
		// 自动结算且按核心单据号或合同号匹配时，构建往来户Id到主数据Id的映射并设置到结算方案
		if ("auto".equals(settleType)
				&& (scheme.isOnlyByCoreBill() || scheme.isOnlyByConBill())
				|| scheme.isSchemeSettle() || scheme.getMatchServiceClass() != null) {
			// The id-to-master-id map is placed on the scheme before the matcher is obtained and
			// before any match call, so anything reading the scheme during matching sees it; it is
			// built for automatic settlement in core-bill or contract-number mode, for scheme
			// settlement and for a named match service.
			Map<Long, Long> asstactIdToMasterIdMap = this.buildMapForAsstactIdToMasterId(mainList, asstList);
			scheme.setAsstactIdToMasterIdMap(asstactIdToMasterIdMap);
		}
		List<SettleRecordVO> resultList = new ArrayList<>(64);
		ISettleMatcher matcher = MatchManager.getMatcher(scheme);
		// With priority by dimension, the first pass runs with the flag off and the second with it
		// on, both appending to resultList, so one main entry can yield a record in each pass; the
		// flag ends as true, as it started. The flag also feeds canBuildSchemeIndex, so only the
		// first pass can use the composite scheme-field index.
		if (scheme.isPriorityByDim()) {
			scheme.setPriorityByDim(false);
			this.doMatchAndBuild(mainList, asstList, matcher, resultList);
			scheme.setPriorityByDim(true);
			this.doMatchAndBuild(mainList, asstList, matcher, resultList);
		} else {
			this.doMatchAndBuild(mainList, asstList, matcher, resultList);
		}
		// 确定实际使用的索引路径
		boolean enableBucket = matcher instanceof AbstractSettleMatcher;
		// indexPath only labels the log line; it repeats the branch order of buildAsstIndexMap but
		// is evaluated after the passes with the flags as they stand then, and it can name an
		// index that turned out empty and fell back to the bucket.
		String indexPath;
		if (enableBucket) {
			if (scheme.isOnlyByCoreBill()) {
				indexPath = "coreBillNo_idx";
			} else if (scheme.isOnlyByConBill()) {
				indexPath = "conBillNo_idx";
			} else if (scheme.isLiquidateSettle()) {
				indexPath = "asstAct_idx";
			} else if (canBuildSchemeIndex()) {
				indexPath = "schemeField_idx";
			} else {
				indexPath = "bucket_only";
			}
		} else {
			indexPath = "full_scan";
		}
		logger.info("[结算耗时] doBuild | mainList={} | asstList={} | matcher={} | indexPath={} | recordCount={} | cost={}ms",
				mainList.size(), asstList.size(),
				matcher.getClass().getSimpleName(), indexPath, resultList.size(),
				System.currentTimeMillis() - start);
		return resultList;
	}

	/**
	 * 遍历主单进行匹配,构建结算记录
	 *
	 * @param mainList   主单列表
	 * @param asstList   辅单列表
	 * @param matcher    结算匹配器
	 * @param resultList 结算记录列表
	 */
	private void doMatchAndBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList, ISettleMatcher matcher, List<SettleRecordVO> resultList) {
		// 判断使用哪种候选数据索引（优先级：索引 > 组织+币种 > 全量扫描）
		// 非 AbstractSettleMatcher 时使用全量扫描
		boolean enableBucket = matcher instanceof AbstractSettleMatcher;
		// Both stay null on the full-scan path; getCandidateAsstList null-checks the index and
		// only reads the bucket when enableBucket is true, so the nulls are never dereferenced.
		Map<String, List<BillSettleVO>> asstBucket = null;
		Map<String, List<BillSettleVO>> asstIndexMap = null;
		if (enableBucket) {
			asstBucket = this.buildAsstBucket(asstList);
			// 按单据编号、往来户或方案字段建辅单索引
			asstIndexMap = this.buildAsstIndexMap(asstList);
		}
		// 遍历主单列表，进行匹配
		List<BillSettleVO> matchAsstList = new ArrayList<>(asstList.size());
		for (BillSettleVO main : mainList) {
			// A main entry with zero unsettled amount is skipped; compareTo is used so 0.00 and 0
			// both count as zero.
			if (main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// One buffer serves every main entry and is emptied here so matches from the previous
			// entry do not carry over.
			matchAsstList.clear();
			// 确定候选数据范围
			List<BillSettleVO> candidates = this.getCandidateAsstList(main, asstList, asstBucket, asstIndexMap, enableBucket);
			for (BillSettleVO asst : candidates) {
				// Auxiliary entries already at zero unsettled amount are skipped before the
				// matcher is asked, whichever candidate path produced them.
				if (asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0) {
					if (matcher.match(main, asst)) {
						matchAsstList.add(asst);
					}
				}
			}
			// A main entry with no accepted auxiliary entry yields no record.
			if (matchAsstList.size() > 0) {
				SettleRecordVO result = super.buildSettleRecord(main, matchAsstList);
				resultList.add(result);
			}
		}
	}

	/**
	 * 构建辅单索引
	 * <p>
	 * 根据匹配开关决定索引的 key 来源：
	 * <ul>
	 *   <li>按核心单据号匹配：以 coreBillNum 为 key</li>
	 *   <li>按合同单号匹配：以 conBillNum 为 key</li>
	 *   <li>预收款冲抵货款匹配：以 asstActType+'_'+asstActId 为 key</li>
	 *   <li>结算方案结算：以 org+currency+匹配字段值 复合 key</li>
	 * </ul>
	 *
	 * @param asstList 辅单列表
	 * @return 辅单索引 Map
	 */
	private Map<String, List<BillSettleVO>> buildAsstIndexMap(List<BillSettleVO> asstList) {
		// Only one key source is used, chosen in the order core bill, contract number, account
		// party, scheme fields; if none applies the map stays empty and getCandidateAsstList falls
		// back to the bucket. Initial capacity is a quarter of the list size with a floor of 16:
		// 200 entries give 50, 40 entries give 16.
		Map<String, List<BillSettleVO>> indexMap = new HashMap<>(Math.max(16, asstList.size() / 4));
		if (scheme.isOnlyByCoreBill()) {
			for (BillSettleVO asst : asstList) {
				String coreBillNo = asst.getEntryCoreBillNum();
				// Entries with a null or empty number are left out, so in this mode they can never
				// become candidates while the index is non-empty.
				if (coreBillNo != null && !coreBillNo.isEmpty()) {
					indexMap.computeIfAbsent(coreBillNo, k -> new ArrayList<>(4)).add(asst);
				}
			}
		} else if (scheme.isOnlyByConBill()) {
			for (BillSettleVO asst : asstList) {
				String conBillNo = asst.getEntryConBillNum();
				if (conBillNo != null && !conBillNo.isEmpty()) {
					indexMap.computeIfAbsent(conBillNo, k -> new ArrayList<>(4)).add(asst);
				}
			}
		} else if (scheme.isLiquidateSettle()) {
			for (BillSettleVO asst : asstList) {
				// Type and id are joined by an underscore, e.g. bd_customer and 1001 give
				// bd_customer_1001; lookupIndex builds the main entry's key the same way.
				String key = asst.getAsstActType() + "_" + asst.getAsstActId();
				indexMap.computeIfAbsent(key, k -> new ArrayList<>(4)).add(asst);
			}
		} else if (canBuildSchemeIndex()) {
			// 结算方案常规结算路径：按 org+currency+P1+P2+... 复合key建辅单索引
			Map<Long, Map<String, Object>> asstFieldValueMap = scheme.getAsstFieldValueMap();
			List<Map<String, Object>> fieldEntrys = scheme.getMatchFieldMap();
			for (BillSettleVO asst : asstList) {
				// A null key means the entry has no value map or an empty match field; such
				// entries are never candidates on this path.
				String key = buildSchemeIndexKey(asst, asstFieldValueMap, fieldEntrys, false);
				if (key != null) {
					indexMap.computeIfAbsent(key, k -> new ArrayList<>(4)).add(asst);
				}
			}
		}
		return indexMap;
	}

	/**
	 * 判断是否满足结算方案复合字段索引的使用条件
	 * <ul>
	 *   <li>必须是非RPA的结算方案结算（schemeSettle=true，rpaSchemeSettle=false）</li>
	 *   <li>必须存在结算方案定义（matchFieldMap非空，mainFieldValueMap/asstFieldValueMap非空）</li>
	 *   <li>不能配置维度优先（onlyByDim=false, priorityByDim=false）</li>
	 *   <li>所有匹配字段均不允许空值匹配（isnullmatch=false）</li>
	 * </ul>
	 *
	 * @return true 表示可以使用复合字段索引加速，false 表示不使用该索引
	 */
	private boolean canBuildSchemeIndex() {
		// The result reads the scheme's current flags, so it can differ between the two passes of
		// doBuild; within one pass the index is built and looked up under the same flags, so both
		// sides agree.
		if (!(scheme.isSchemeSettle() && !scheme.isRpaSchemeSettle())) {
			return false;
		}
		List<Map<String, Object>> fieldEntrys = scheme.getMatchFieldMap();
		if (fieldEntrys == null || fieldEntrys.isEmpty()) {
			return false;
		}
		if (scheme.getMainFieldValueMap() == null || scheme.getAsstFieldValueMap() == null) {
			return false;
		}
		if (scheme.isOnlyByDim() || scheme.isPriorityByDim()) {
			return false;
		}
		for (Map<String, Object> entry : fieldEntrys) {
			Object isNullMatch = entry.get("isnullmatch");
			// Only an explicit Boolean true disables the index; a missing or non-Boolean
			// isnullmatch counts as false. Null-matching fields cannot be indexed because
			// buildSchemeIndexKey drops rows with empty values.
			if (isNullMatch instanceof Boolean && ((Boolean) isNullMatch)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 构建结算方案常规结算模式下的复合字段索引 key（仅在 canBuildSchemeIndex()==true 时调用）
	 * <p>
	 * key 格式：organizeId + '|' + currencyId [+ '|' + fieldValue1 + '|' + fieldValue2 + ...]
	 * 主单和辅单使用相同的 key 构建规则。
	 * </p>
	 * <p>
	 * 字段值经 normalizeKeyPart 规一化后拼接。
	 * </p>
	 *
	 * @param vo            单据行 VO（主单或辅单）
	 * @param fieldValueMap 字段值 Map<entryId, Map<fieldKey, fieldValue>>
	 * @param fieldEntrys   匹配字段配置列表
	 * @param isMain        是否为主单（主单用 mainfield，辅单用 asstfield）
	 * @return 复合 key，若任一字段为空返回 null（调用方不加入索引）
	 */
	private String buildSchemeIndexKey(BillSettleVO vo, Map<Long, Map<String, Object>> fieldValueMap,
			List<Map<String, Object>> fieldEntrys, boolean isMain) {
		// Without a value map the key is null: an auxiliary entry is then not indexed and a main
		// entry gets an empty candidate list in lookupIndex.
		Map<String, Object> valueMap = fieldValueMap.get(vo.getEntryId());
		if (valueMap == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(64);
		// Example: org 100, currency 1 and field values A01 and 1.50 give 100|1|A01|1.5; the
		// prefix is the bucket's org|currency string, with field values appended in configuration
		// order.
		sb.append(vo.getOrgId()).append('|').append(vo.getCurrencyId());
		for (Map<String, Object> entry : fieldEntrys) {
			// Main rows read the mainfield name and auxiliary rows the asstfield name of the same
			// configuration entry, so the nth segment of each key holds the paired field.
			String fieldName = (String) entry.get(isMain ? "mainfield" : "asstfield");
			Object value = valueMap.get(fieldName);
			// One empty value voids the whole key instead of skipping the segment, keeping segment
			// positions aligned between main and auxiliary keys.
			if (ObjectUtils.isEmpty(value)) {
				return null;
			}
			sb.append('|').append(normalizeKeyPart(value));
		}
		return sb.toString();
	}

	/**
	 * 对索引key片段进行值规一化，确保同一业务语义的值在不同对象间产生一致的字符串表示。
	 * <ul>
	 *   <li>BigDecimal：去除尾部零后转plain字符串（1.00→"1"，1.50→"1.5"）</li>
	 *   <li>Date：经 DateUtils.getDataFormat 处理后，转Long字符串</li>
	 *   <li>其他类型：直接toString()</li>
	 * </ul>
	 *
	 * @param value 字段值对象
	 * @return 规一化后的字符串表示
	 */
	private String normalizeKeyPart(Object value) {
		// Without stripping, 1.50 and 1.5 would give different keys; toPlainString avoids exponent
		// form, so 100 stays 100 rather than 1E+2.
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		if (value instanceof Date) {
			// The date is passed through DateUtils.getDataFormat before taking epoch milliseconds,
			// so main and auxiliary dates go through the same normalisation.
			return String.valueOf(DateUtils.getDataFormat((Date) value, true).getTime());
		}
		// Other types rely on their own toString, so paired main and auxiliary values only match
		// when their string forms agree.
		return value.toString();
	}

	/**
	 * 从asstBucket/asstIndexMap获取主单的候选辅单列表
	 * <ul>
	 *   <li>索引模式（asstIndexMap非空且非空map）：取asstIndexMap中的匹配辅单</li>
	 *   <li>Bucket路径（enableBucket=true）：以组织+币种查找</li>
	 *   <li>全量扫描（非AbstractSettleMatcher）：返回全量辅单列表</li>
	 * </ul>
	 */
	private List<BillSettleVO> getCandidateAsstList(BillSettleVO main, List<BillSettleVO> asstList,
			Map<String, List<BillSettleVO>> asstBucket, Map<String, List<BillSettleVO>> asstIndexMap,
			boolean enableBucket) {
		// A non-empty index decides alone: a main entry whose keys are absent gets no candidates,
		// with no fallback to the bucket. An empty index, such as core-bill mode where no
		// auxiliary entry has a core bill number, is treated as no index.
		if (asstIndexMap != null && !asstIndexMap.isEmpty()) {
			// 索引模式：按索引查找（不回退Bucket全量，索引Miss时返回空）
			List<BillSettleVO> candidates = lookupIndex(main, asstIndexMap);
			if (candidates != null) {
				return candidates;
			}
			// 索引Miss时返回空列表，不回退Bucket全量扫描
			return Collections.emptyList();
		}
		if (enableBucket) {
			// Bucket路径：以组织+币种为维度缩小候选范围
			return asstBucket.getOrDefault(buildBucketKey(main), Collections.emptyList());
		}
		// 全量扫描
		return asstList;
	}

	/**
	 * @return 候选辅单列表，null表示未找到或索引不适用
	 */
	private List<BillSettleVO> lookupIndex(BillSettleVO main, Map<String, List<BillSettleVO>> asstIndexMap) {
		// Branch order matches buildAsstIndexMap, so the lookup keys come from the same field the
		// index was built from.
		if (scheme.isOnlyByCoreBill()) {
			// 核心单据号匹配：主单有EntryCoreBillNum和BillNo两个查找键
			// 同时获取按BillNo索引的候选
			List<BillSettleVO> allCandidates = null;
			String mainCoreBillNo = main.getEntryCoreBillNum();
			if (mainCoreBillNo != null && !mainCoreBillNo.isEmpty()) {
				List<BillSettleVO> found = asstIndexMap.get(mainCoreBillNo);
				if (found != null && !found.isEmpty()) {
					// The first hit is copied because mergeIndexCandidates appends to the list it
					// receives; merging into the index's own list would add other keys' entries to
					// it.
					allCandidates = new ArrayList<>(found);
				}
			}
			// 主单自身BillNo也作为候选查找键
			String mainBillNo = main.getBillNo();
			// The main entry's own bill number is also looked up, so auxiliary entries whose core
			// bill number names this bill become candidates.
			if (mainBillNo != null && !mainBillNo.isEmpty()) {
				List<BillSettleVO> found = asstIndexMap.get(mainBillNo);
				if (found != null && !found.isEmpty()) {
					allCandidates = mergeIndexCandidates(allCandidates, found);
				}
			}
			// 再按主单收集的全部核心单据号查找
			if (main.getCoreBillNum() != null && !main.getCoreBillNum().isEmpty()) {
				for (String coreNo : main.getCoreBillNum()) {
					List<BillSettleVO> found = asstIndexMap.get(coreNo);
					if (found != null && !found.isEmpty()) {
						allCandidates = mergeIndexCandidates(allCandidates, found);
					}
				}
			}
			// Null when no key hit; the caller turns it into an empty list.
			return allCandidates;
		} else if (scheme.isOnlyByConBill()) {
			// 合同单号匹配：主单有EntryConBillNum一个查找键
			List<BillSettleVO> allCandidates = null;
			String mainConBillNo = main.getEntryConBillNum();
			if (mainConBillNo != null && !mainConBillNo.isEmpty()) {
				List<BillSettleVO> found = asstIndexMap.get(mainConBillNo);
				if (found != null && !found.isEmpty()) {
					allCandidates = new ArrayList<>(found);
				}
			}
			// 再按主单收集的全部合同编号查找
			if (main.getConBillNum() != null && !main.getConBillNum().isEmpty()) {
				for (String conNo : main.getConBillNum()) {
					List<BillSettleVO> found = asstIndexMap.get(conNo);
					if (found != null && !found.isEmpty()) {
						allCandidates = mergeIndexCandidates(allCandidates, found);
					}
				}
			}
			return allCandidates;
		} else if (scheme.isLiquidateSettle()) {
			// 预收款冲抵货款匹配：按往来对象查找key
			String key = main.getAsstActType() + "_" + main.getAsstActId();
			return asstIndexMap.get(key);
		} else if (canBuildSchemeIndex()) {
			// 结算方案常规结算路径：按 org+currency+P1+P2+... 复合key查辅单索引
			String mainKey = buildSchemeIndexKey(main, scheme.getMainFieldValueMap(), scheme.getMatchFieldMap(), true);
			// A main entry with missing or empty field values gets an empty list rather than null.
			if (mainKey == null) {
				return Collections.emptyList();
			}
			return asstIndexMap.get(mainKey);
		}
		return null;
	}

	/**
	 * 合并两次索引查找结果，去重，避免同一辅单被匹配两次
	 */
	private List<BillSettleVO> mergeIndexCandidates(List<BillSettleVO> existing, List<BillSettleVO> toAdd) {
		// Deduplication uses List.contains, which relies on equals and scans linearly, so a merge
		// costs about existing size times added size.
		if (toAdd == null || toAdd.isEmpty()) {
			return existing;
		}
		if (existing == null) {
			// A fresh copy is returned so the index list passed in is never extended by later
			// merges.
			return new ArrayList<>(toAdd);
		}
		for (BillSettleVO vo : toAdd) {
			if (!existing.contains(vo)) {
				existing.add(vo);
			}
		}
		return existing;
	}

	/**
	 * 构建辅单按 组织+币种 分桶
	 *
	 * @param asstList 辅单列表
	 * @return Map<组织|币种, List < BillSettleVO>>
	 */
	private Map<String, List<BillSettleVO>> buildAsstBucket(List<BillSettleVO> asstList) {
		// Every auxiliary entry lands in exactly one bucket, including zero-amount ones that
		// doMatchAndBuild skips later.
		Map<String, List<BillSettleVO>> bucket = new HashMap<>(Math.max(16, asstList.size() / 4));
		for (BillSettleVO asst : asstList) {
			bucket.computeIfAbsent(buildBucketKey(asst), k -> new ArrayList<>()).add(asst);
		}
		return bucket;
	}

	/**
	 * 构建分桶 key：组织 + 币种
	 *
	 * @param vo BillSettleVO
	 * @return key
	 */
	private String buildBucketKey(BillSettleVO vo) {
		// Example: org 100 and currency 1 give 100|1; main and auxiliary entries share this format
		// so lookups line up.
		return vo.getOrgId() + "|" + vo.getCurrencyId();
	}

	/**
	 * Collects supplier and customer ids from both lists, queries each base-data entity once for
	 * id and masterid, and merges the results into one map from account-party id to master id;
	 * other account-party types are ignored.
	 */
	private Map<Long, Long> buildMapForAsstactIdToMasterId(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
			Map<Long, Long> asstactIdToMasterIdMap = new HashMap<>(16);
			Set<Long> supplierIdSet = new HashSet<>(64);
			Set<Long> customerIdSet = new HashSet<>(64);
			for (BillSettleVO main : mainList) {
				if ("bd_supplier".equals(main.getAsstActType())) {
					supplierIdSet.add(main.getAsstActId());
				}
				if ("bd_customer".equals(main.getAsstActType())) {
					customerIdSet.add(main.getAsstActId());
				}
			}
			for (BillSettleVO asst : asstList) {
				if ("bd_supplier".equals(asst.getAsstActType())) {
					supplierIdSet.add(asst.getAsstActId());
				}
				if ("bd_customer".equals(asst.getAsstActType())) {
					customerIdSet.add(asst.getAsstActId());
				}
			}
			String selectField = "id,masterid";
			// An entity is only queried when at least one id of its type was seen, so an empty set
			// never reaches the in filter.
			if (supplierIdSet.size() > 0) {
				DynamicObjectCollection supplierCollection = QueryServiceHelper.query("bd_supplier", selectField, new QFilter[]{new QFilter("id", "in", supplierIdSet)});
				asstactIdToMasterIdMap.putAll(supplierCollection.stream().collect(Collectors.toMap((e) ->
						e.getLong("id"), (e) -> e.getLong("masterid"))));
			}
			if (customerIdSet.size() > 0) {
				DynamicObjectCollection customerCollection = QueryServiceHelper.query("bd_customer", selectField, new QFilter[]{new QFilter("id", "in", customerIdSet)});
				asstactIdToMasterIdMap.putAll(customerCollection.stream().collect(Collectors.toMap((e) ->
						e.getLong("id"), (e) -> e.getLong("masterid"))));
			}
			return asstactIdToMasterIdMap;
	}
}
