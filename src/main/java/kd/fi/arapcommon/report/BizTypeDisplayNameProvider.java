/*
 * Maps business type codes to localized display names for reports. The map is built once in the
 * constructor from several sources: fixed names for some entity keys, bill types whose billformid
 * is among the given keys, settlement relation names when a settlement record key is present, and
 * two fixed entries. Later puts overwrite earlier ones with the same key. getDisplayName then only
 * reads from the map.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * @description 业务类型显示名称映射器
 */
@KSObject
public class BizTypeDisplayNameProvider {
	private static final Log logger = LogFactory.getLog(BizTypeDisplayNameProvider.class);
	
	/**
	 * Keys are bill type numbers, a few entity keys, settlement relation values and two fixed
	 * codes.
	 */
	private Map<String, ILocaleString> displayNameCache = new HashMap<>();

	public BizTypeDisplayNameProvider(String... entityKeys) {
		// With isAr null, settlement relation names come only from SettleRelationEnum and never
		// from the combo items.
		this(null, entityKeys);
	}

	public BizTypeDisplayNameProvider(Boolean isAr, String... entityKeys) {
		logger.info("isAr:{}, entityKeys:{}", isAr, entityKeys);
		
		List<String> billTypeEntityKeys = new ArrayList<>();
		boolean containsSettleRecord = false;
		for (String ek : entityKeys) {
			if ("ap_settlerecord".equals(ek)
					|| "ar_settlerecord".equals(ek)) {
				containsSettleRecord = true;
				continue;
			} else if ("ap_paidbill".equals(ek)) {
				displayNameCache.put("ap_paidbill", new LocaleString(ResManager.loadKDString("预付单", "BizTypeDisplayNameProvider_0", "fi-arapcommon")));
			} else if ("ar_receivedbill".equals(ek)) {
				displayNameCache.put("ar_receivedbill", new LocaleString(ResManager.loadKDString("预收单", "BizTypeDisplayNameProvider_1", "fi-arapcommon")));
			} else if ("cas_recbill".equals(ek)) {
				displayNameCache.put("SalesRec", new LocaleString(ResManager.loadKDString("销售收款", "BizTypeDisplayNameProvider_2", "fi-arapcommon")));
				displayNameCache.put("OtherRec", new LocaleString(ResManager.loadKDString("其他收款", "BizTypeDisplayNameProvider_3", "fi-arapcommon")));
			}
			billTypeEntityKeys.add(ek);
		}
		if (!billTypeEntityKeys.isEmpty()) {
			QFilter[] filters = new QFilter[]{new QFilter("billformid", "in", billTypeEntityKeys)};
			// Each bill type name is stored under its number, replacing any fixed name already put
			// under the same key.
			Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_billtype", "name,number", filters);
			for (DynamicObject billType : billTypeMap.values()) {
				displayNameCache.put(billType.getString("number"), billType.getLocaleString("name"));
			}
		}

		if (containsSettleRecord) {
			logger.info("containsSettleRecord:{}", containsSettleRecord);

			/* 先取枚举中的结算关系名称，
			 * 指定应收/应付时再由结算记录的结算关系下拉项覆盖
			 */
			for (SettleRelationEnum relation : SettleRelationEnum.values()) {
				displayNameCache.put(relation.getValue(), new LocaleString(relation.getName()));
			}

			if (isAr != null) {
				List<String> relationList = new ArrayList<>();
				relationList.add("ap_settlerecord");
				relationList.add("ar_settlerecord");
				// The comparator returns a constant, so for these two elements the sort keeps [ap,
				// ar] when isAr is true and reverses the list when it is false. The matching side
				// is therefore processed last, and its combo names win.
				relationList.sort((first, second) -> isAr ? 1 : -1);
				for (String relation : relationList) {
					logger.info("relation:{}", relation);
					MainEntityType entityType = EntityMetadataCache.getDataEntityType(relation);
					// A missing entity type, or a settlerelation property that is not a combo, is
					// skipped and leaves the enum names in place.
					if (entityType != null) {
						IDataEntityProperty property = entityType.findProperty("settlerelation");
						if (property instanceof ComboProp) {
							ComboProp relationComboProp = (ComboProp) property;
							List<ValueMapItem> items = relationComboProp.getComboItems();

							if (!ObjectUtils.isEmpty(items)) {
								items.forEach(item -> displayNameCache.put(item.getValue(), item.getName()));
							}
						}
					}
				}
			}
		}

		// These two entries are put last, so they override any earlier name under the same key.
		displayNameCache.put("BusAdjust", new LocaleString(ResManager.loadKDString("暂估红冲单", "BizTypeDisplayNameProvider_4", "fi-arapcommon")));
		displayNameCache.put("adjustExchange", new LocaleString(ResManager.loadKDString("期末调汇", "BizTypeDisplayNameProvider_5", "fi-arapcommon")));
	}

	/**
	 * 获取单据类型对应的显示名称
	 *
	 * @param bizType 单据类型
	 * @return 显示名称
	 */
	@KSMethod
	public ILocaleString getDisplayName(String bizType) {
		// Returns null for a business type that none of the sources filled.
		return displayNameCache.get(bizType);
	}
}
