package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.service.DimensionJoiner;
import kd.fi.arapcommon.service.DimensionValueResolver;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.rpascheme.entity.DimensionMatchInfo;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 获取单据补充信息
 */
public class LoadBillForSettleSchemeHelper {
	private static final Log logger = LogFactory.getLog(LoadBillForSettleSchemeHelper.class);
	public static final Integer param_ONE = 1;
	public static final Integer param_TWO = 2;
	public static final Integer param_THREE = 3;
	public static final Integer param_FOUR = 4;

	private static final String DIMENSION_PREFIX = "dimensionPrefix";

	public static String getMainNumber(String settleRelation, String settleType) {
		String number = null;
		if (SettleTypeEnum.MATCH.getValue().equals(settleType)) {
			if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.APSELF.getValue().equals(settleRelation)
					|| SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation)
					|| SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
				number = "ap_finapbill";
			} else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)
					|| SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
				number = "cas_paybill";
			} else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.ARSELF.getValue().equals(settleRelation)
					|| SettleRelationEnum.ARTRANSFER.getValue().equals(settleRelation)) {
				number = "ar_finarbill";
			} else if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)
					|| SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
				number = "cas_recbill";
			}
		}
		return number;
	}

	public static String getAsstNumber(String settleRelation, String settleType, Object... param) {
		String number = null;
		if (SettleTypeEnum.MATCH.getValue().equals(settleType)) {
			if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
				if (param.length == 5 && !ObjectUtils.isEmpty(param[param_FOUR])
						&& "ap_paidbill".equals(param[param_FOUR])) {
					number = "ap_paidbill";
				} else {
					number = "cas_paybill";
				}
			} else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
				if (param.length == 5 && !ObjectUtils.isEmpty(param[param_FOUR])
						&& "ar_receivedbill".equals(param[param_FOUR])) {
					number = "ar_receivedbill";
				} else {
					number = "cas_recbill";
				}
			} else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
				number = "ar_finarbill";
			} else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)
					|| SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
				number = "ap_finapbill";
			} else if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
				number = "cas_recbill";
			} else if (SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
				number = "cas_paybill";
			}
		}
		return number;
	}

	public static List<Object> getPks(String entityNumber, QFilter qFilter) {
		return QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), "bizdate desc", -1);
	}

	private static boolean isCasBill(String entityNumber) {
		return "cas_recbill".equals(entityNumber) || "cas_paybill".equals(entityNumber);
	}

	public static Map<Long, Long> loadPartnerKeyMap(Set<Long> rawAsstactIds) {
		Map<Long, Long> result = new HashMap<>(rawAsstactIds.size());
		if (rawAsstactIds.isEmpty()) {
			return result;
		}
		int batchSize = getBatchSize();
		List<Long> idList = new ArrayList<>(rawAsstactIds);
		for (int i = 0; i < idList.size(); i += batchSize) {
			List<Long> batch = idList.subList(i, Math.min(i + batchSize, idList.size()));
			QFilter filter = new QFilter("id", "in", batch);
			Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer",
					"id,bizpartner.id", new QFilter[] { filter });
			for (Map.Entry<Object, DynamicObject> e : customers.entrySet()) {
				long partnerId = e.getValue().getLong("bizpartner.id");
				if (partnerId != 0L) {
					result.put(e.getValue().getLong("id"), partnerId);
				}
			}
			Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier",
					"id,bizpartner.id", new QFilter[] { filter });
			for (Map.Entry<Object, DynamicObject> e : suppliers.entrySet()) {
				long partnerId = e.getValue().getLong("bizpartner.id");
				if (partnerId != 0L) {
					result.put(e.getValue().getLong("id"), partnerId);
				}
			}
		}
		return result;
	}

	public static Map<Long, Long> loadMasterKeyMap(Set<Long> rawAsstactIds) {
		Map<Long, Long> result = new HashMap<>(rawAsstactIds.size());
		if (rawAsstactIds.isEmpty()) {
			return result;
		}
		int batchSize = getBatchSize();
		List<Long> idList = new ArrayList<>(rawAsstactIds);
		for (int i = 0; i < idList.size(); i += batchSize) {
			List<Long> batch = idList.subList(i, Math.min(i + batchSize, idList.size()));
			QFilter filter = new QFilter("id", "in", batch);
			Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,masterid",
					new QFilter[] { filter });
			for (Map.Entry<Object, DynamicObject> e : customers.entrySet()) {
				result.put(e.getValue().getLong("id"), e.getValue().getLong("masterid"));
			}
			Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid",
					new QFilter[] { filter });
			for (Map.Entry<Object, DynamicObject> e : suppliers.entrySet()) {
				result.put(e.getValue().getLong("id"), e.getValue().getLong("masterid"));
			}
		}
		return result;
	}

	private static Set<Long> loadUnfinishedTxBillIds(String entityNumber, Set<Long> billIds) {
		Set<Long> result = new HashSet<>(8);
		if (billIds.isEmpty()) {
			return result;
		}
		String cfg = StdConfig.get("SchemeSettleLoadUnfinishedId");
		if (cfg != null && !"true".equals(cfg)) {
			return result;
		}
		List<String> idStrList = billIds.stream().map(String::valueOf).collect(Collectors.toList());
		List<String> unFinishedIds;
		if ("cas_recbill".equals(entityNumber)) {
			unFinishedIds = TxSettleServiceHelper.loadRecBillSettleUnfinishedTxBillIds(idStrList);
		} else {
			unFinishedIds = TxSettleServiceHelper.loadPayBillSettleUnfinishedTxBillIds(idStrList);
		}
		for (String id : unFinishedIds) {
			result.add(Long.valueOf(id));
		}
		return result;
	}

	private static int getBatchSize() {
		String cfg = StdConfig.get("SchemeSettleCacheBatchSize");
		if (cfg != null) {
			try {
				return Integer.parseInt(cfg);
			} catch (NumberFormatException e) {
				return 1000;
			}
		}
		return 1000;
	}

	public static Map<Long, List<EntryInfo>> getBillMapByAsstactIdV2(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder, int settleParam) {
		SettleSchemeMemoryGuard.preCheck(entityNumber, qFilter);
		String orderBy = "bizdate asc";
		if (timeOrder != null) {
			orderBy = "bizdate " + timeOrder;
		}
		DataSet dataSet = ArApXDBHelper.queryDataSet(entityNumber, "id,bizdate,"
				+ getAsstactKey(entityNumber, settleParam), qFilter, orderBy, "settleschemequery");
		List<EntryInfo> entries = new ArrayList<>(64);
		Set<Long> rawAsstactIds = new HashSet<>(64);
		Set<Long> billIds = new HashSet<>(64);
		long rowCount = 0L;
		boolean memoryGuardEnabled = SettleSchemeMemoryGuard.isEnabled();
		int checkInterval = memoryGuardEnabled ? SettleSchemeMemoryGuard.getCheckInterval() : 0;
		try {
		RowMeta rowMeta = dataSet.getRowMeta();
		for (Row row : dataSet) {
			rowCount++;
			if (memoryGuardEnabled) {
				SettleSchemeMemoryGuard.streamCheck(rowCount, checkInterval);
			}
			EntryInfo info = new EntryInfo((Long) getRowValue(row, rowMeta, "id"),
					(Long) getRowValue(row, rowMeta, "entry.id"), getAmtSign(row, rowMeta));
			long rawAsstactId = (Long) getRowValue(row, rowMeta, "asstact.id");
			info.setRawAsstactId(rawAsstactId);
			entries.add(info);
			rawAsstactIds.add(rawAsstactId);
			billIds.add(info.getId());
		}
		} finally {
			dataSet.close();
		}
		if (entries.isEmpty()) {
			return new HashMap<>(8);
		}
		Map<Long, Long> keyMap;
		if (isLoadPartner) {
			keyMap = loadPartnerKeyMap(rawAsstactIds);
			entries.removeIf(e -> !keyMap.containsKey(e.getRawAsstactId()));
		} else {
			keyMap = loadMasterKeyMap(rawAsstactIds);
		}
		if (entries.isEmpty()) {
			return new HashMap<>(8);
		}
		for (EntryInfo e : entries) {
			Long groupKey = keyMap.get(e.getRawAsstactId());
			e.setGroupKey(groupKey != null ? groupKey.longValue() : e.getRawAsstactId());
		}
		Set<Long> unFinishedIds = Collections.emptySet();
		if (isCasBill(entityNumber)) {
			unFinishedIds = loadUnfinishedTxBillIds(entityNumber, billIds);
		}
		Map<Long, List<EntryInfo>> resultMap = new HashMap<>(8);
		for (EntryInfo info : entries) {
			if (unFinishedIds.contains(info.getId())) {
				continue;
			}
			long key = info.getGroupKey();
			resultMap.computeIfAbsent(key, k -> new ArrayList<>(10)).add(info);
		}
		return resultMap;
	}

	public static Map<Long, List<EntryInfo>> getBillMapByAsstactIdV2(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder) {
		return getBillMapByAsstactIdV2(entityNumber, qFilter, isLoadPartner, timeOrder, 1);
	}

	public static Map<Long, PrimitiveEntryList> getBillMapByAsstactIdV3(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder, int settleParam) {
		SettleSchemeMemoryGuard.preCheck(entityNumber, qFilter);
		String orderBy = "bizdate asc";
		if (timeOrder != null) {
			orderBy = "bizdate " + timeOrder;
		}
		DataSet dataSet = ArApXDBHelper.queryDataSet(entityNumber, "id,bizdate,"
				+ getAsstactKey(entityNumber, settleParam), qFilter, orderBy, "settleschemequery");
		long[] tmpRawIds = new long[64];
		long[] tmpIds = new long[64];
		long[] tmpEntryIds = new long[64];
		byte[] tmpSigns = new byte[64];
		int rowCount = 0;
		boolean memoryGuardEnabled = SettleSchemeMemoryGuard.isEnabled();
		int checkInterval = memoryGuardEnabled ? SettleSchemeMemoryGuard.getCheckInterval() : 0;
		Set<Long> rawAsstactIds = new HashSet<>(64);
		Set<Long> billIds = new HashSet<>(64);
		try {
		RowMeta rowMeta = dataSet.getRowMeta();
		for (Row row : dataSet) {
			if (rowCount == tmpIds.length) {
				int newCap = tmpIds.length + (tmpIds.length >> 1);
				tmpRawIds = Arrays.copyOf(tmpRawIds, newCap);
				tmpIds = Arrays.copyOf(tmpIds, newCap);
				tmpEntryIds = Arrays.copyOf(tmpEntryIds, newCap);
				tmpSigns = Arrays.copyOf(tmpSigns, newCap);
			}
			if (memoryGuardEnabled) {
				SettleSchemeMemoryGuard.streamCheck(rowCount + 1, checkInterval);
			}
			long id = (Long) getRowValue(row, rowMeta, "id");
			long entryId = (Long) getRowValue(row, rowMeta, "entry.id");
			byte sign = (byte) getAmtSign(row, rowMeta);
			long rawAsstactId = (Long) getRowValue(row, rowMeta, "asstact.id");
			tmpRawIds[rowCount] = rawAsstactId;
			tmpIds[rowCount] = id;
			tmpEntryIds[rowCount] = entryId;
			tmpSigns[rowCount] = sign;
			rowCount++;
			rawAsstactIds.add(rawAsstactId);
			billIds.add(id);
		}
		} finally {
			dataSet.close();
		}
		if (rowCount == 0) {
			return new HashMap<>(8);
		}
		Map<Long, Long> keyMap;
		boolean dropUnmatched;
		if (isLoadPartner) {
			keyMap = loadPartnerKeyMap(rawAsstactIds);
			dropUnmatched = true;
		} else {
			keyMap = loadMasterKeyMap(rawAsstactIds);
			dropUnmatched = false;
		}
		Set<Long> unFinishedIds = Collections.emptySet();
		if (isCasBill(entityNumber)) {
			unFinishedIds = loadUnfinishedTxBillIds(entityNumber, billIds);
		}
		Map<Long, PrimitiveEntryList> resultMap = new HashMap<>(8);
		for (int i = 0; i < rowCount; i++) {
			long id = tmpIds[i];
			if (unFinishedIds.isEmpty() || !unFinishedIds.contains(id)) {
				long rawId = tmpRawIds[i];
				Long mapped = keyMap.get(rawId);
				long groupKey;
				if (mapped != null) {
					groupKey = mapped;
				} else {
					if (dropUnmatched) {
						continue;
					}
					groupKey = rawId;
				}
				resultMap.computeIfAbsent(groupKey, k -> new PrimitiveEntryList()).add(id, tmpEntryIds[i], tmpSigns[i]);
			}
		}
		tmpRawIds = null;
		tmpIds = null;
		tmpEntryIds = null;
		tmpSigns = null;
		for (PrimitiveEntryList list : resultMap.values()) {
			list.trim();
		}
		return resultMap;
	}

	public static Map<Long, PrimitiveEntryList> getBillMapByAsstactIdV3(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder) {
		return getBillMapByAsstactIdV3(entityNumber, qFilter, isLoadPartner, timeOrder, 1);
	}

	private static Object getRowValue(Row row, RowMeta rowMeta, String fieldName) {
		int fc = rowMeta.getFieldCount();
		for (int i = 0; i < fc; i++) {
			if (fieldName.equals(rowMeta.getFieldName(i))) {
				return row.get(i);
			}
		}
		throw new IllegalStateException(
				ResManager.loadKDString("RowMeta 中不存在字段: %s", "LoadBillForSettleSchemeHelper_0", "fi-arapcommon", new Object[] { fieldName }));
	}

	private static int getAmtSign(Row row, RowMeta rowMeta) {
		Object val = getRowValue(row, rowMeta, "unsettleamt");
		if (val instanceof BigDecimal) {
			return ((BigDecimal) val).signum();
		}
		return 0;
	}

	public static Map<String, List<EntryInfo>> getBillMapByAsstactId(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder) {
		return getBillMapByAsstactId(entityNumber, qFilter, isLoadPartner, timeOrder, 1);
	}

	public static Map<String, List<EntryInfo>> getBillMapByAsstactId(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder, int settleParam) {
		Map<Long, List<EntryInfo>> v2Result = getBillMapByAsstactIdV2(entityNumber, qFilter, isLoadPartner, timeOrder,
				settleParam);
		Map<String, List<EntryInfo>> v1Result = new HashMap<>(v2Result.size());
		for (Map.Entry<Long, List<EntryInfo>> e : v2Result.entrySet()) {
			v1Result.put(String.valueOf(e.getKey()), e.getValue());
		}
		return v1Result;
	}

	@Deprecated
	public static Map<String, List<EntryInfo>> getBillMapByAsstactId(String entityNumber, QFilter qFilter,
			boolean isLoadPartner) {
		Map<Long, List<EntryInfo>> v2Result = getBillMapByAsstactIdV2(entityNumber, qFilter, isLoadPartner, "desc");
		Map<String, List<EntryInfo>> v1Result = new HashMap<>(v2Result.size());
		for (Map.Entry<Long, List<EntryInfo>> e : v2Result.entrySet()) {
			v1Result.put(String.valueOf(e.getKey()), e.getValue());
		}
		return v1Result;
	}

	private static List<Map<String, Object>> dataSet2List(DataSet dataSet) {
		RowMeta rowMeta = dataSet.getRowMeta();
		List<Map<String, Object>> dataList = new ArrayList<>(64);
		for (Row row : dataSet) {
			Map<String, Object> rowMap = new HashMap<>(8);
			int fieldCount = rowMeta.getFieldCount();
			for (int i = 0; i < fieldCount; i++) {
				String fieldName = rowMeta.getFieldName(i);
				Object value = row.get(i);
				rowMap.put(fieldName, value);
			}
			dataList.add(rowMap);
		}
		return dataList;
	}

	private static List<Map<String, Object>> repairDataListByPartner(List<Map<String, Object>> dataList) {
		if (dataList == null || dataList.isEmpty()) {
			return dataList;
		}
		Set<Long> asstactIds = new HashSet<>(dataList.size());
		for (Map<String, Object> row : dataList) {
			Long asstactId = (Long) row.get("asstact.id");
			asstactIds.add(asstactId);
		}
		Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,bizpartner.id",
				new QFilter[] { new QFilter("id", "in", asstactIds) });
		Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,bizpartner.id",
				new QFilter[] { new QFilter("id", "in", asstactIds) });
		return (dataList.stream().map(data -> {
			Object asstactId = data.get("asstact.id");
			DynamicObject customer = customers.get(asstactId);
			if (customer != null && customer.getLong("bizpartner.id") != 0L) {
				data.put("asstact.id", customer.getLong("bizpartner.id"));
				return data;
			}
			DynamicObject supplier = suppliers.get(asstactId);
			if (supplier != null && supplier.getLong("bizpartner.id") != 0L) {
				data.put("asstact.id", supplier.getLong("bizpartner.id"));
				return data;
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toCollection(() -> new ArrayList<>(dataList.size()))));
	}

	private static void repairDataListByMaster(List<Map<String, Object>> dataList) {
		Set<Long> asstactIds = new HashSet<>(8);
		for (Map<String, Object> row : dataList) {
			Long asstactId = (Long) row.get("asstact.id");
			asstactIds.add(asstactId);
		}
		Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,masterid",
				new QFilter[] { new QFilter("id", "in", asstactIds) });
		Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid",
				new QFilter[] { new QFilter("id", "in", asstactIds) });
		for (Map<String, Object> data : dataList) {
			Object asstactId = data.get("asstact.id");
			DynamicObject customer = customers.get(asstactId);
			if (customer != null) {
				data.put("asstact.id", customer.getLong("masterid"));
			} else {
				DynamicObject supplier = suppliers.get(asstactId);
				if (supplier != null) {
					data.put("asstact.id", supplier.getLong("masterid"));
				}
			}
		}
	}

	private static String getAsstactKey(String entityNumber) {
		return getAsstactKey(entityNumber, 1);
	}

	private static String getAsstactKey(String entityNumber, int settleParam) {
		String asstactKey = null;
		switch (entityNumber) {
		case "ar_finarbill":
			if (settleParam == 2) {
				asstactKey = "asstact.id as asstact.id,planentity.id as entry.id,planentity.unplansettleamt as unsettleamt";
			} else {
				asstactKey = "asstact.id as asstact.id,entry.id,entry.e_unsettleamt as unsettleamt";
			}
			break;
		case "ap_finapbill":
			if (settleParam == 2) {
				asstactKey = "asstact.id as asstact.id,planentity.id as entry.id,planentity.unplansettleamt as unsettleamt";
			} else {
				asstactKey = "asstact.id as asstact.id,detailentry.id as entry.id,detailentry.unsettleamt as unsettleamt";
			}
			break;
		case "cas_recbill":
			asstactKey = "payer as asstact.id,entry.id,entry.e_unsettledamt as unsettleamt";
			break;
		case "cas_paybill":
			asstactKey = "payee as asstact.id,entry.id,entry.e_unsettledamt as unsettleamt";
			break;
		case "ar_receivedbill":
			asstactKey = "asstact.id as asstact.id,entry.id,entry.e_unsettledamt as unsettleamt";
			break;
		case "ap_paidbill":
			asstactKey = "payee.id as asstact.id,entry.id,entry.e_unsettledamt as unsettleamt";
			break;
		default:
			break;
		}
		return asstactKey;
	}

	public static DynamicObject[] getBill(String entityNumber, String selector, Set<Object> ids,
			List<Object> entryIds) {
		return getBill(entityNumber, selector, ids, entryIds, 1);
	}

	public static DynamicObject[] getBill(String entityNumber, String selector, Set<Object> ids, List<Object> entryIds,
			int settleParam) {
		String entryIdKey;
		String entryKey;
		if ("ap_finapbill".equals(entityNumber)) {
			entryIdKey = settleParam == 2 ? "planentity.id" : "detailentry.id";
			entryKey = settleParam == 2 ? "planentity" : "detailentry";
		} else if ("ar_finarbill".equals(entityNumber)) {
			entryIdKey = settleParam == 2 ? "planentity.id" : "entry.id";
			entryKey = settleParam == 2 ? "planentity" : "entry";
		} else {
			entryIdKey = "entry.id";
			entryKey = "entry";
		}
		Map<Long, Long> entryIdMap = new HashMap<>(entryIds.size());
		for (Object entryId : entryIds) {
			entryIdMap.put((Long) entryId, (Long) entryId);
		}

		final int batchSize = 1000;
		Map<Object, DynamicObject> billMap = new LinkedHashMap<>();

		for (int i = 0; i < entryIds.size(); i += batchSize) {
			List<Object> subEntryIds = entryIds.subList(i, Math.min(i + batchSize, entryIds.size()));

			QFilter qFilter = new QFilter("id", "in", ids);
			qFilter.and(entryIdKey, "in", subEntryIds);

			DynamicObject[] batchBills = BusinessDataServiceHelper.load(entityNumber, selector, qFilter.toArray());

			for (DynamicObject bill : batchBills) {
				billMap.putIfAbsent(bill.getPkValue(), bill);
			}
		}

		Collection<DynamicObject> bills = billMap.values();

		for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
			Iterator<DynamicObject> iterator = entries.iterator();
			while (iterator.hasNext()) {
				DynamicObject entry = iterator.next();
				long entryId = entry.getLong("id");
				if (entryIdMap.get(entryId) == null) {
					iterator.remove();
				}
			}
		}
		return bills.toArray(new DynamicObject[0]);
	}

	public static DynamicObjectCollection getBillEntryInfo(String entityNumber, String selector, List<Object> entryIds) {
		String entryIdKey = "entry.id";
		if ("ap_finapbill".equals(entityNumber)) {
			entryIdKey = "detailentry.id";
		}
		QFilter qFilter = new QFilter(entryIdKey, "in", entryIds);
		return QueryServiceHelper.query(entityNumber, selector, qFilter.toArray());
	}

	private static List<String> getHeadFields(String entityNumber, Set<String> mainMatchFields) {
		List<String> fields = new ArrayList<>(10);

		for (String field : mainMatchFields) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			DynamicProperty property = mainType.getProperty(field.split("\\.")[0]);
			if (property != null) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static QFilter buildQFilter(String entityNumber, Object... param) {
		QFilter qFilter = null;
		switch (entityNumber) {
		case "ar_finarbill":
			qFilter = buildFinArBillQFilter(param);
			break;
		case "ap_finapbill":
			qFilter = buildFinApBillQFilter(param);
			break;
		case "cas_recbill":
			qFilter = buildRecBillQFilter(param);
			break;
		case "cas_paybill":
			qFilter = buildPayBillQFilter(param);
			break;
		case "ar_receivedbill":
			qFilter = buildRecedBillQFilter(param);
			break;
		case "ap_paidbill":
			qFilter = buildPaidBillQFilter(param);
			break;
		default:
			break;
		}
		return qFilter;
	}

	public static String buildSelector(String entityNumber, Object... param) {
		String selector = "";
		switch (entityNumber) {
		case "ar_finarbill":
			selector = String.join(",", FinArBillHandleHelper.getSelector()) + ","
					+ processMatchField(param[param_TWO], "entry", "planentity");
			break;
		case "ap_finapbill":
			selector = String.join(",", FinApBillHandleHelper.getSelector()) + ","
					+ processMatchField(param[param_TWO], "detailentry", "planentity");
			break;
		case "cas_recbill":
			selector = RecBillHandlerHelper.getSeletorOfRec() + "," + processMatchField(param[param_TWO], "entry");
			break;
		case "cas_paybill":
			selector = PayBillHandleHelper.getSelectorOfPay() + "," + processMatchField(param[param_TWO], "entry");
			break;
		case "ar_receivedbill":
			selector = RecBillHandlerHelper.getSeletorOfReced() + "," + processMatchField(param[param_TWO], "entry");
			break;
		case "ap_paidbill":
			selector = PayBillHandleHelper.getSelectorOfPaid() + "," + processMatchField(param[param_TWO], "entry");
			break;
		default:
			break;
		}
		return selector;
	}

	private static QFilter buildFinArBillQFilter(Object[] param) {
		long orgId = ((Long) param[param_ONE]).longValue();
		boolean isSubmitSettle = (boolean) (Boolean) param[param.length - 1];
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("ar_finarbill");
		if (isSubmitSettle && filter != null) {
			generateNewQFilter(filter);
		}
		if (filter != null) {
			qFilter.and(filter);
		}
		QFilter filterScheme = getSchemeFilter((String) param[param_THREE], "ar_finarbill");
		if (filterScheme != null) {
			qFilter.and(filterScheme);
		}
		qFilter.and("hadwrittenoff", "=", Boolean.valueOf(false));
		qFilter.and("iswrittenoff", "=", Boolean.valueOf(false));
		return qFilter;
	}

	private static void generateNewQFilter(QFilter filter) {
		if (!"billstatus".equals(filter.getProperty())) {
			List<QFilter.QFilterNest> filterNest = filter.getNests(true);
			for (QFilter.QFilterNest nest : filterNest) {
				QFilter filterInner = nest.getFilter();
				String innerProperty = filterInner.getProperty();
				if (!"billstatus".equals(innerProperty)) {
					continue;
				}
				filterInner.__setCP("<>");
				filterInner.__setValue("A");
				break;
			}
		} else {
			filter.__setCP("<>");
			filter.__setValue("A");
		}
	}

	private static QFilter buildFinApBillQFilter(Object[] param) {
		long orgId = ((Long) param[param_ONE]).longValue();
		boolean isSubmitSettle = (Boolean) param[param.length - 1];
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter filterScheme = getSchemeFilter((String) param[param_THREE], "ap_finapbill");
		if (filterScheme != null) {
			qFilter.and(filterScheme);
		}
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("ap_finapbill");
		if (isSubmitSettle && filter != null) {
			generateNewQFilter(filter);
		}
		if (filter != null) {
			qFilter.and(filter);
		}
		qFilter.and("hadwrittenoff", "=", Boolean.valueOf(false));
		qFilter.and("iswrittenoff", "=", Boolean.valueOf(false));
		return qFilter;
	}

	private static QFilter buildRecBillQFilter(Object[] param) {
		long orgId = ((Long) param[param_ONE]).longValue();
		QFilter qFilter = new QFilter("entry.e_settleorg", "=", orgId);
		QFilter filterScheme = getSchemeFilter((String) param[param_THREE], "cas_recbill");
		if (filterScheme != null) {
			qFilter.and(filterScheme);
		}
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("cas_recbill");
		if (filter != null) {
			filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
			qFilter.and(filter);
		}
		return qFilter;
	}

	private static QFilter buildPayBillQFilter(Object[] param) {
		long orgId = ((Long) param[param_ONE]).longValue();
		QFilter qFilter = new QFilter("entry.settleorg", "=", orgId);
		QFilter filterScheme = getSchemeFilter((String) param[param_THREE], "cas_paybill");
		if (filterScheme != null) {
			qFilter.and(filterScheme);
		}
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("cas_paybill");
		if (filter != null) {
			filter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
			qFilter.and(filter);
		}
		return qFilter;
	}

	private static QFilter buildRecedBillQFilter(Object[] param) {
		long orgId = ((Long) param[param_ONE]).longValue();
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter filter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("ar_receivedbill");
		if (filter != null) {
			qFilter.and(filter);
		}
		QFilter filterScheme = getSchemeFilter((String) param[param_THREE], "ar_receivedbill");
		if (filterScheme != null) {
			qFilter.and(filterScheme);
		}
		return qFilter;
	}

	private static QFilter buildPaidBillQFilter(Object[] param) {
		long orgId = ((Long) param[param_ONE]).longValue();
		QFilter qFilter = new QFilter("org", "=", orgId);
		qFilter.and("paymenttype.ispartpayment", "=", Boolean.TRUE);
		QFilter filter1 = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys("ap_paidbill");
		if (filter1 != null) {
			qFilter.and(filter1);
		}
		QFilter filterScheme = getSchemeFilter((String) param[param_THREE], "ap_paidbill");
		if (filterScheme != null) {
			qFilter.and(filterScheme);
		}
		return qFilter;
	}

	private static String processMatchField(Object matchFieldSelector, String... entryKeys) {
		StringBuilder selector = new StringBuilder();
		String s = "";
		if (!ObjectUtils.isEmpty(matchFieldSelector)) {
			String[] fields = matchFieldSelector.toString().split(",");
			for (String field : fields) {
				boolean entryField = false;
				for (String entryKey : entryKeys) {
					if (field.startsWith(entryKey)) {
						entryField = true;
						field = field.substring(entryKey.length() + 1);
						selector.append(field).append(',');
						break;
					}
				}
				if (entryField) {
					continue;
				}
				selector.append(field).append(',');
			}
			s = selector.toString();
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	private static QFilter getSchemeFilter(String condition, String number) {
		if (StringUtils.isBlank(condition)) {
			return null;
		}
		CRCondition formula = SerializationUtils.fromJsonString(condition, CRCondition.class);
		FilterCondition filterCondition = formula.getFilterCondition();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
		FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
		filterBuilder.buildFilter(false);
		return filterBuilder.getQFilter();
	}

	/**
	 * V2：统一取数 + 分组聚合 一次从DB取出所有必要字段，在内存做过滤、Key转换、分组
	 *
	 * @return 归并键→分录信息列表
	 */
	public static Map<String, List<EntryInfo>> getBillMapByDimensionV2(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder, List<DimensionMatchInfo> dimensionMatchInfos, int settleModel) {
		SettleSchemeMemoryGuard.preCheck(entityNumber, qFilter);
		String orderBy = "bizdate asc";
		if (timeOrder != null) {
			orderBy = "bizdate " + timeOrder;
		}
		Map<String, List<EntryInfo>> resultMap = new HashMap<>(8);

		List<String> selector = new ArrayList<>(8);
		selector.add("id");
		selector.add(getDimensionEntryIdSelector(entityNumber, settleModel));
		selector.add(getDimensionUnsettleAmtSelector(entityNumber, settleModel));

		int dimensionStartIdx = selector.size();
		List<String> dimensionKeys = new ArrayList<>(8);
		if (dimensionMatchInfos != null) {
			for (DimensionMatchInfo info : dimensionMatchInfos) {
				selector.add(info.getDimensionKey());
				dimensionKeys.add(info.getDimensionKey());
			}
		}

		DataSet dataSet = ArApXDBHelper.queryDataSet(entityNumber, String.join(",", selector), qFilter, orderBy,
				"settleschemequery");
		List<EntryInfo> entries = new ArrayList<>(64);
		Set<Long> rawAsstactIds = new HashSet<>(64);
		Set<Long> billIds = new HashSet<>(64);
		long rowCount = 0L;
		boolean memoryGuardEnabled = SettleSchemeMemoryGuard.isEnabled();
		int checkInterval = memoryGuardEnabled ? SettleSchemeMemoryGuard.getCheckInterval() : 0;

		RowMeta rowMeta = dataSet.getRowMeta();
		// 统一取数：单据ID + 分录ID + 维度值
		int dimCount = dimensionKeys.size();
		int asstactIdIdx = -1;
		for (int i = 0; i < dimCount; i++) {
			if (dimensionKeys.get(i).contains("asstactid")) {
				asstactIdIdx = i;
				break;
			}
		}
		try {
		for (Row row : dataSet) {
			rowCount++;
			if (memoryGuardEnabled) {
				SettleSchemeMemoryGuard.streamCheck(rowCount, checkInterval);
			}
			Long id = (Long) getRowValue(row, rowMeta, "id");
			Long entryId = (Long) getRowValue(row, rowMeta, "entryId");
			int amtSign = getAmtSign(row, rowMeta);
			EntryInfo info = new EntryInfo(id, entryId, amtSign);
			if (dimCount > 0) {
				Object[] dimValues = new Object[dimCount];
				for (int i = 0; i < dimCount; i++) {
					dimValues[i] = row.get(dimensionStartIdx + i);
				}
				info.setDimensionValues(dimValues);
				if (asstactIdIdx >= 0) {
					Object asstactObj = dimValues[asstactIdIdx];
					if (asstactObj instanceof Long) {
						long rawId = (Long) asstactObj;
						info.setRawAsstactId(rawId);
						rawAsstactIds.add(rawId);
					}
				}
			}
			entries.add(info);
			billIds.add(id);
		}
		} finally {
			dataSet.close();
		}

		if (entries.isEmpty()) {
			return resultMap;
		}

		// 重映射对手方
		Map<Long, Long> keyMap;
		if (isLoadPartner) {
			keyMap = loadPartnerKeyMap(rawAsstactIds);
			entries.removeIf(e -> !keyMap.containsKey(e.getRawAsstactId()));
		} else {
			keyMap = loadMasterKeyMap(rawAsstactIds);
		}

		if (entries.isEmpty()) {
			return resultMap;
		}

		// 应用重映射
		for (EntryInfo e : entries) {
			Long groupKey = keyMap.get(e.getRawAsstactId());
			e.setGroupKey(groupKey != null ? groupKey.longValue() : e.getRawAsstactId());
		}

		// 排除结算事务未完成的单据
		Set<Long> unFinishedIds = Collections.emptySet();
		if (isCasBill(entityNumber)) {
			unFinishedIds = loadUnfinishedTxBillIds(entityNumber, billIds);
		}

		// 归并聚合：用重映射后的往来户重建归并键并分组
		for (EntryInfo info : entries) {
			if (unFinishedIds.contains(info.getId())) {
				continue;
			}
			Map<String, Object> rowData = new HashMap<>(dimCount + 1);
			Object[] dimVals = info.getDimensionValues();
			if (dimVals != null) {
				for (int i = 0; i < dimCount; i++) {
					if (i == asstactIdIdx) {
						rowData.put("asstactid", info.getGroupKey());
					} else {
						rowData.put(dimensionKeys.get(i), dimVals[i]);
					}
				}
			}
			Set<String> keys = buildDimensionKeys(rowData, dimensionMatchInfos);
			for (String key : keys) {
				resultMap.computeIfAbsent(key, k -> new ArrayList<>(8)).add(info);
			}
			info.setDimensionValues(null);
		}

		return resultMap;
	}

	/**
	 * V3：流式遍历时直接生成归并键并分组，之后在归并键中替换对手方段完成重映射
	 *
	 * @return 归并键→分录信息列表
	 */
	public static Map<String, List<EntryInfo>> getBillMapByDimensionV3(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder, List<DimensionMatchInfo> dimensionMatchInfos, int settleModel) {
		SettleSchemeMemoryGuard.preCheck(entityNumber, qFilter);
		String orderBy = "bizdate asc";
		if (timeOrder != null) {
			orderBy = "bizdate " + timeOrder;
		}

		List<String> selector = new ArrayList<>(8);
		selector.add("id");
		selector.add(getDimensionEntryIdSelector(entityNumber, settleModel));
		selector.add(getDimensionUnsettleAmtSelector(entityNumber, settleModel));

		int dimensionStartIdx = selector.size();
		List<String> dimensionKeys = new ArrayList<>(8);
		if (dimensionMatchInfos != null) {
			for (DimensionMatchInfo info : dimensionMatchInfos) {
				selector.add(info.getDimensionKey());
				dimensionKeys.add(info.getDimensionKey());
			}
		}

		int dimCount = dimensionKeys.size();
		int asstactIdIdx = -1;
		for (int i = 0; i < dimCount; i++) {
			if (dimensionKeys.get(i).contains("asstactid")) {
				asstactIdIdx = i;
				break;
			}
		}

		DataSet dataSet = ArApXDBHelper.queryDataSet(entityNumber, String.join(",", selector), qFilter, orderBy,
				"settleschemequery");
		Map<String, List<EntryInfo>> resultMap = new HashMap<>(8);
		Map<String, Integer> keySegIdxMap = new HashMap<>(8);
		Set<Long> rawAsstactIds = new HashSet<>(64);
		Set<Long> billIds = new HashSet<>(64);
		long rowCount = 0L;
		boolean memoryGuardEnabled = SettleSchemeMemoryGuard.isEnabled();
		int checkInterval = memoryGuardEnabled ? SettleSchemeMemoryGuard.getCheckInterval() : 0;

		try {
		RowMeta rowMeta = dataSet.getRowMeta();
		// 流式遍历：逐行生成归并键并直接分组
		for (Row row : dataSet) {
			rowCount++;
			if (memoryGuardEnabled) {
				SettleSchemeMemoryGuard.streamCheck(rowCount, checkInterval);
			}
			Long id = (Long) getRowValue(row, rowMeta, "id");
			Long entryId = (Long) getRowValue(row, rowMeta, "entryId");
			int amtSign = getAmtSign(row, rowMeta);
			EntryInfo info = new EntryInfo(id, entryId, amtSign);
			long rawAsstactId = 0L;
			if (asstactIdIdx >= 0) {
				Object asstactObj = row.get(dimensionStartIdx + asstactIdIdx);
				if (asstactObj instanceof Long) {
					rawAsstactId = (Long) asstactObj;
					rawAsstactIds.add(rawAsstactId);
				}
			}
			info.setRawAsstactId(rawAsstactId);
			// 构建 rowData 并生成归并键
			Map<String, Object> rowData = new HashMap<>(dimCount + 1);
			int asstactSegIdx = asstactIdIdx;
			for (int i = 0; i < dimCount; i++) {
				Object v = row.get(dimensionStartIdx + i);
				if (i == asstactIdIdx) {
					rowData.put("asstactid", v);
				} else {
					rowData.put(dimensionKeys.get(i), v);
				}
				// 对手方之前无值的维度不构成归并键的段，对手方段随之前移
				if (i < asstactIdIdx && DimensionValueResolver.loadValues(new DimensionValueResolver.Params(dimensionMatchInfos.get(i).getMatchMode(),
						dimensionMatchInfos.get(i).getMatchParam().getSpiltSign()), v).length == 0) {
					asstactSegIdx--;
				}
			}
			Set<String> keys = buildDimensionKeys(rowData, dimensionMatchInfos);
			for (String key : keys) {
				resultMap.computeIfAbsent(key, k -> new ArrayList<>(8)).add(info);
				keySegIdxMap.putIfAbsent(key, asstactSegIdx);
			}
			billIds.add(id);
		}
		} finally {
			dataSet.close();
		}

		if (resultMap.isEmpty()) {
			return resultMap;
		}

		// 对手方重映射：在归并键中替换对手方段
		Map<Long, Long> keyMap;
		if (isLoadPartner) {
			keyMap = loadPartnerKeyMap(rawAsstactIds);
		} else {
			keyMap = loadMasterKeyMap(rawAsstactIds);
		}

		if (asstactIdIdx >= 0) {
			Map<String, List<EntryInfo>> rebuilt = new HashMap<>(resultMap.size());
			Iterator<Map.Entry<String, List<EntryInfo>>> it = resultMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<EntryInfo>> entry = it.next();
				String oldKey = entry.getKey();
				List<EntryInfo> bucket = entry.getValue();
				long rawId = bucket.get(0).getRawAsstactId();
				Long mapped = keyMap.get(rawId);
				if (isLoadPartner && mapped == null) {
					it.remove();
					continue;
				}
				long groupKey = mapped != null ? mapped.longValue() : rawId;
				for (EntryInfo e : bucket) {
					e.setGroupKey(groupKey);
				}
				String newKey = (groupKey == rawId) ? oldKey : replaceAsstactSegment(oldKey, keySegIdxMap.get(oldKey), groupKey);
				it.remove();
				rebuilt.merge(newKey, bucket, (a, b) -> {
					a.addAll(b);
					return a;
				});
			}
			resultMap = rebuilt;
		} else {
			if (isLoadPartner) {
				resultMap.entrySet().removeIf(bucketEntry -> {
					bucketEntry.getValue().removeIf(e -> !keyMap.containsKey(e.getRawAsstactId()));
					return bucketEntry.getValue().isEmpty();
				});
			}
			for (List<EntryInfo> bucket : resultMap.values()) {
				for (EntryInfo e : bucket) {
					Long mapped = keyMap.get(e.getRawAsstactId());
					e.setGroupKey(mapped != null ? mapped.longValue() : e.getRawAsstactId());
				}
			}
		}

		if (resultMap.isEmpty()) {
			return resultMap;
		}

		// 排除结算事务未完成的单据
		if (isCasBill(entityNumber)) {
			Set<Long> unFinishedIds = loadUnfinishedTxBillIds(entityNumber, billIds);
			if (!unFinishedIds.isEmpty()) {
				resultMap.entrySet().removeIf(bucketEntry -> {
					bucketEntry.getValue().removeIf(info -> unFinishedIds.contains(info.getId()));
					return bucketEntry.getValue().isEmpty();
				});
			}
		}

		return resultMap;
	}

	/**
	 * V4：与 V3 相同的流式分组，分组内以 PrimitiveEntryList（单据ID+分录ID+方向符号）存储
	 *
	 * @return 归并键→PrimitiveEntryList
	 */
	public static Map<String, PrimitiveEntryList> getBillMapByDimensionV4(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder, List<DimensionMatchInfo> dimensionMatchInfos, int settleModel) {
		SettleSchemeMemoryGuard.preCheck(entityNumber, qFilter);
		String orderBy = "bizdate asc";
		if (timeOrder != null) {
			orderBy = "bizdate " + timeOrder;
		}

		List<String> selector = new ArrayList<>(8);
		selector.add("id");
		selector.add(getDimensionEntryIdSelector(entityNumber, settleModel));
		selector.add(getDimensionUnsettleAmtSelector(entityNumber, settleModel));

		int dimensionStartIdx = selector.size();
		List<String> dimensionKeys = new ArrayList<>(8);
		if (dimensionMatchInfos != null) {
			for (DimensionMatchInfo info : dimensionMatchInfos) {
				selector.add(info.getDimensionKey());
				dimensionKeys.add(info.getDimensionKey());
			}
		}

		int dimCount = dimensionKeys.size();
		int asstactIdIdx = -1;
		for (int i = 0; i < dimCount; i++) {
			if (dimensionKeys.get(i).contains("asstactid")) {
				asstactIdIdx = i;
				break;
			}
		}

		DataSet dataSet = ArApXDBHelper.queryDataSet(entityNumber, String.join(",", selector), qFilter, orderBy,
				"settleschemequery");
		Map<String, PrimitiveEntryList> resultMap = new HashMap<>(8);
		Map<String, Long> keyRawIdMap = new HashMap<>(8);
		Map<String, Integer> keySegIdxMap = new HashMap<>(8);
		Set<Long> rawAsstactIds = new HashSet<>(64);
		Set<Long> billIds = new HashSet<>(64);
		long rowCount = 0L;
		boolean memoryGuardEnabled = SettleSchemeMemoryGuard.isEnabled();
		int checkInterval = memoryGuardEnabled ? SettleSchemeMemoryGuard.getCheckInterval() : 0;

		try {
		RowMeta rowMeta = dataSet.getRowMeta();
		// 流式遍历：逐行生成归并键并直接分组
		for (Row row : dataSet) {
			rowCount++;
			if (memoryGuardEnabled) {
				SettleSchemeMemoryGuard.streamCheck(rowCount, checkInterval);
			}
			Long id = (Long) getRowValue(row, rowMeta, "id");
			Long entryId = (Long) getRowValue(row, rowMeta, "entryId");
			int amtSign = getAmtSign(row, rowMeta);
			long rawAsstactId = 0L;
			if (asstactIdIdx >= 0) {
				Object asstactObj = row.get(dimensionStartIdx + asstactIdIdx);
				if (asstactObj instanceof Long) {
					rawAsstactId = (Long) asstactObj;
					rawAsstactIds.add(rawAsstactId);
				}
			}
			Map<String, Object> rowData = new HashMap<>(dimCount + 1);
			int asstactSegIdx = asstactIdIdx;
			for (int i = 0; i < dimCount; i++) {
				Object v = row.get(dimensionStartIdx + i);
				if (i == asstactIdIdx) {
					rowData.put("asstactid", v);
				} else {
					rowData.put(dimensionKeys.get(i), v);
				}
				// 对手方之前无值的维度不构成归并键的段，对手方段随之前移
				if (i < asstactIdIdx && DimensionValueResolver.loadValues(new DimensionValueResolver.Params(dimensionMatchInfos.get(i).getMatchMode(),
						dimensionMatchInfos.get(i).getMatchParam().getSpiltSign()), v).length == 0) {
					asstactSegIdx--;
				}
			}
			Set<String> keys = buildDimensionKeys(rowData, dimensionMatchInfos);
			byte sign = (byte) amtSign;
			for (String key : keys) {
				resultMap.computeIfAbsent(key, k -> new PrimitiveEntryList(8)).add(id, entryId, sign);
				keyRawIdMap.putIfAbsent(key, rawAsstactId);
				keySegIdxMap.putIfAbsent(key, asstactSegIdx);
			}
			billIds.add(id);
		}
		} finally {
			dataSet.close();
		}

		if (resultMap.isEmpty()) {
			return resultMap;
		}

		Map<Long, Long> keyMap;
		if (isLoadPartner) {
			keyMap = loadPartnerKeyMap(rawAsstactIds);
		} else {
			keyMap = loadMasterKeyMap(rawAsstactIds);
		}

		if (asstactIdIdx >= 0) {
			Map<String, PrimitiveEntryList> rebuilt = new HashMap<>(resultMap.size());
			Iterator<Map.Entry<String, PrimitiveEntryList>> it = resultMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, PrimitiveEntryList> entry = it.next();
				String oldKey = entry.getKey();
				PrimitiveEntryList bucket = entry.getValue();
				long rawId = keyRawIdMap.getOrDefault(oldKey, 0L);
				Long mapped = keyMap.get(rawId);
				if (isLoadPartner && mapped == null) {
					it.remove();
					continue;
				}
				long groupKey = mapped != null ? mapped.longValue() : rawId;
				String newKey = (groupKey == rawId) ? oldKey : replaceAsstactSegment(oldKey, keySegIdxMap.get(oldKey), groupKey);
				it.remove();
				PrimitiveEntryList exist = rebuilt.get(newKey);
				if (exist == null) {
					rebuilt.put(newKey, bucket);
				} else {
					exist.append(bucket);
				}
			}
			resultMap = rebuilt;
		}

		if (resultMap.isEmpty()) {
			return resultMap;
		}

		if (isCasBill(entityNumber)) {
			Set<Long> unFinishedIds = loadUnfinishedTxBillIds(entityNumber, billIds);
			if (!unFinishedIds.isEmpty()) {
				Iterator<Map.Entry<String, PrimitiveEntryList>> it = resultMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, PrimitiveEntryList> entry = it.next();
					PrimitiveEntryList filtered = entry.getValue().filterExcludeBillIds(unFinishedIds);
					if (filtered.isEmpty()) {
						it.remove();
					} else {
						entry.setValue(filtered);
					}
				}
			}
		}

		return resultMap;
	}

	/**
	 * 将归并键第 segmentIdx 段（以控制字符 \u0001 分隔）替换为新值，找不到该段时原样返回。
	 */
	private static String replaceAsstactSegment(String key, int segmentIdx, long newVal) {
		int start = DIMENSION_PREFIX.length();
		for (int i = 0; i < segmentIdx; i++) {
			start = key.indexOf(1, start);
			if (start < 0)
				return key;
			start++;
		}
		int end = key.indexOf(1, start);
		if (end < 0)
			end = key.length();
		StringBuilder sb = new StringBuilder(key.length() + 4);
		sb.append(key, 0, start);
		sb.append(newVal);
		sb.append(key, end, key.length());
		return sb.toString();
	}

	/**
	 * 按维度取单据分组：配置 SchemeSettleDimDirectWrite 不为 "false" 时走 V3，否则走 V2。
	 */
	public static Map<String, List<EntryInfo>> getBillMapByDimension(String entityNumber, QFilter qFilter,
			boolean isLoadPartner, String timeOrder, List<DimensionMatchInfo> dimensionMatchInfos, int settleModel) {
		if (!"false".equals(StdConfig.get("SchemeSettleDimDirectWrite"))) {
			return getBillMapByDimensionV3(entityNumber, qFilter, isLoadPartner, timeOrder, dimensionMatchInfos,
					settleModel);
		} else {
			return getBillMapByDimensionV2(entityNumber, qFilter, isLoadPartner, timeOrder, dimensionMatchInfos,
					settleModel);
		}
	}

	/**
	 * 获取分录ID查询字段（根据单据类型确定分录ID字段名）
	 *
	 * @param entityName  单据标识
	 * @param settleModel 结算方案模式（2=按计划行）
	 * @return SQL查询片段
	 */
	private static String getDimensionEntryIdSelector(String entityName, int settleModel) {
		String entryName = getDimensionEntryName(entityName, settleModel);
		return entryName + ".id as entryId";
	}

	/**
	 * 获取未结算金额查询字段
	 *
	 * @param entityName  单据标识
	 * @param settleModel 结算方案模式
	 * @return SQL查询片段
	 */
	private static String getDimensionUnsettleAmtSelector(String entityName, int settleModel) {
		switch (entityName) {
		case "ap_finapbill":
			return settleModel == 1 ? "detailentry.unsettleamt as unsettleamt"
					: "planentity.unplansettleamt as unsettleamt";
		case "ar_finarbill":
			return settleModel == 1 ? "entry.e_unsettleamt as unsettleamt"
					: "planentity.unplansettleamt as unsettleamt";
		case "cas_recbill":
		case "cas_paybill":
		case "ar_receivedbill":
		case "ap_paidbill":
			return "entry.e_unsettledamt as unsettleamt";
		default:
			return getDimensionEntryName(entityName, settleModel) + ".unsettleamt as unsettleamt";
		}
	}

	/**
	 * 获取分录实体名称（用于构建SQL查询字段）
	 *
	 * @param entityName  单据标识
	 * @param settleModel 结算方案模式
	 * @return 分录实体名称
	 */
	private static String getDimensionEntryName(String entityName, int settleModel) {
		switch (entityName) {
		case "ap_finapbill":
			return settleModel == 2 ? "planentity" : "detailentry";
		case "ar_finarbill":
			return settleModel == 2 ? "planentity" : "entry";
		case "cas_recbill":
		case "cas_paybill":
		case "ar_receivedbill":
		case "ap_paidbill":
			return "entry";
		default:
			return "entry";
		}
	}

	/**
	 * 根据维度值构建维度键集合
	 *
	 * <p>
	 * 遍历维度匹配配置，从数据行中取出对应字段值，经 {@link DimensionValueResolver} 解析后
	 * 通过 {@link DimensionJoiner} 组合，最终生成归并键集合。
	 * </p>
	 *
	 * @param rowData             单据行数据（字段名 → 值）
	 * @param dimensionMatchInfos 维度匹配配置列表
	 * @return 归并键集合（多值维度可能展开为多个键）
	 */
	private static Set<String> buildDimensionKeys(Map<String, Object> rowData,
			List<DimensionMatchInfo> dimensionMatchInfos) {
		if (dimensionMatchInfos == null || dimensionMatchInfos.isEmpty()) {
			// 无维度配置时，归并键为 dimensionPrefix
			return Collections.singleton(DIMENSION_PREFIX);
		}

		DimensionJoiner dimensionJoiner = new DimensionJoiner();
		for (DimensionMatchInfo info : dimensionMatchInfos) {
			String dimensionKey = info.getDimensionKey();
			if (dimensionKey.contains("asstactid")) {
				dimensionKey = "asstactid";
			}

			Object dimensionValue = rowData.get(dimensionKey);
			if (dimensionValue != null) {
				DimensionValueResolver.Params params = new DimensionValueResolver.Params(info.getMatchMode(),
						info.getMatchParam().getSpiltSign());
				String[] dimensionValues = DimensionValueResolver.loadValues(params, dimensionValue);
				if (dimensionValues.length > 0) {
					dimensionJoiner.addDimensionValue(dimensionValues);
				}
			}
		}
		return new HashSet<>(dimensionJoiner.join());
	}

	private static List<Map<String, Object>> repairDataListByPartner4Dimension(List<Map<String, Object>> dataList) {
		if (dataList == null || dataList.isEmpty()) {
			return dataList;
		}
		Set<Long> asstactIds = new HashSet<>(dataList.size());
		for (Map<String, Object> row : dataList) {
			Object asstactIdObj = row.get("asstactid");
			if (asstactIdObj instanceof Long) {
				asstactIds.add((Long) asstactIdObj);
			}
		}
		if (asstactIds.isEmpty()) {
			return dataList;
		}

		Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,bizpartner.id",
				new QFilter[] { new QFilter("id", "in", asstactIds) });
		Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,bizpartner.id",
				new QFilter[] { new QFilter("id", "in", asstactIds) });
		return (dataList.stream().map(data -> {
			Object asstactId = data.get("asstactid");
			DynamicObject customer = customers.get(asstactId);
			if (customer != null && customer.getLong("bizpartner.id") != 0L) {
				data.put("asstactid", customer.getLong("bizpartner.id"));
				return data;
			}
			DynamicObject supplier = suppliers.get(asstactId);
			if (supplier != null && supplier.getLong("bizpartner.id") != 0L) {
				data.put("asstactid", supplier.getLong("bizpartner.id"));
				return data;
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toCollection(() -> new ArrayList<>(dataList.size()))));
	}

	private static void repairDataListByMaster4Dimension(List<Map<String, Object>> dataList) {
		Set<Long> asstactIds = new HashSet<>(8);
		for (Map<String, Object> row : dataList) {
			Object asstactIdObj = row.get("asstactid");
			if (asstactIdObj instanceof Long) {
				asstactIds.add((Long) asstactIdObj);
			}
		}
		if (asstactIds.isEmpty()) {
			return;
		}
		Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,masterid",
				new QFilter[] { new QFilter("id", "in", asstactIds) });
		Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid",
				new QFilter[] { new QFilter("id", "in", asstactIds) });
		for (Map<String, Object> data : dataList) {
			Object asstactId = data.get("asstactid");
			DynamicObject customer = customers.get(asstactId);
			if (customer != null) {
				data.put("asstactid", customer.getLong("masterid"));
			} else {
				DynamicObject supplier = suppliers.get(asstactId);
				if (supplier != null) {
					data.put("asstactid", supplier.getLong("masterid"));
				}
			}
		}
	}

	public static class EntryInfo {
		private Long id;
		private Long entryId;
		private int amtSign;
		private long rawAsstactId;
		private long groupKey;
		private Object[] dimensionValues;

		public EntryInfo(Long id, Long entryId) {
			this.id = id;
			this.entryId = entryId;
			this.amtSign = 0;
		}

		public EntryInfo(Long id, Long entryId, int amtSign) {
			this.id = id;
			this.entryId = entryId;
			this.amtSign = amtSign;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getEntryId() {
			return entryId;
		}

		public void setEntryId(Long entryId) {
			this.entryId = entryId;
		}

		public int getAmtSign() {
			return amtSign;
		}

		public void setAmtSign(int amtSign) {
			this.amtSign = amtSign;
		}

		public long getRawAsstactId() {
			return rawAsstactId;
		}

		public void setRawAsstactId(long rawAsstactId) {
			this.rawAsstactId = rawAsstactId;
		}

		public long getGroupKey() {
			return groupKey;
		}

		public void setGroupKey(long groupKey) {
			this.groupKey = groupKey;
		}

		public Object[] getDimensionValues() {
			return dimensionValues;
		}

		public void setDimensionValues(Object[] dimensionValues) {
			this.dimensionValues = dimensionValues;
		}
	}
}
