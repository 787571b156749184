/*
 * Reads AR and AP plan-split schemes and derives from them the bill fields and dimension mappings
 * used to split a financial bill's receipt or payment plans. A scheme has condition rows (c_entry:
 * field, condition, clargevalue_tag) and dimension rows (d_entry: detailkey mapped to plankey).
 * Matching works in two steps: getMatchSchemes loads the enabled schemes ordered by createtime,
 * then matchSingleScheme picks the first one whose conditions all hold for the bill.
 * getNeedProperties gathers every field the schemes and the common split logic read, so a bill can
 * be loaded with all of them. Wherever a bill name picks the scheme entity, "ar_finarbill" selects
 * the AR scheme and any other name selects the AP scheme.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收付款计划拆分方案服务类
 *
 */
public class PlanSplitSchemeServiceHelper {
	private static final Log logger = LogFactory.getLog(PlanSplitSchemeServiceHelper.class);

	/**
	 * The type's name is used as the scheme entity name, so the caller must pass the scheme's
	 * type, not the bill's. Keys come back in d_entry order, and duplicates are kept.
	 */
	public static List<String> getDimensionsBySchemeId(long schemeId, DynamicObjectType type) {
		List<String> dimensionKeys = new ArrayList<>(8);
		String entityName = type.getName();
		DynamicObject splitScheme = BusinessDataServiceHelper.loadSingleFromCache(entityName, "detailkey",
				new QFilter[] { new QFilter("id", "=", schemeId) });
		DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            dimensionKeys.add(dimensionEntry.getString("detailkey"));
        }
		return dimensionKeys;
	}

	/**
	 * Builds a map from detailkey to plankey. If two rows share a detailkey, the later row
	 * overwrites the earlier one.
	 */
	public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType type) {
		Map<String, String> result = new HashMap<>();
		String entityName = type.getName();
		DynamicObject splitScheme = BusinessDataServiceHelper.loadSingleFromCache(entityName, "detailkey,plankey",
				new QFilter[] { new QFilter("id", "=", schemeId) });
		DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            result.put(dimensionEntry.getString("detailkey"), dimensionEntry.getString("plankey"));
        }
		return result;
	}

	/**
	 * Gives the same mapping as getDimensionMapBySchemeId, but from a scheme that is already
	 * loaded, so it does no data access.
	 */
	public static Map<String, String> getDimensionMapByScheme(DynamicObject splitScheme) {
		Map<String, String> result = new HashMap<>();
		DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            result.put(dimensionEntry.getString("detailkey"), dimensionEntry.getString("plankey"));
        }
		return result;
	}


    /**
     * Works like getDimensionsBySchemeId, but on a scheme that is already loaded.
     */
    public static List<String> getDimensionsByScheme(DynamicObject splitScheme) {
        List<String> dimensionKeys = new ArrayList<>(8);
        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            dimensionKeys.add(dimensionEntry.getString("detailkey"));
        }
        return dimensionKeys;
    }

	/**
	 * 获取收付款计划拆分需要的字段属性值
	 * 
	 * @param isAr true应收，false应付
	 */
	@SdkDeprecated
	public static Set<String> getNeedProperties(boolean isAr) {
		// The set removes fields that several schemes, or the common list, name more than once.
		Set<String> properties = new HashSet<>(8);
		// Only enabled schemes add their fields, since only those can be matched.
		DynamicObject[] allEnableSchemes = getAllEnableSchemes(isAr);
        for (DynamicObject splitScheme : allEnableSchemes) {
            // 匹配条件的字段集合
            DynamicObjectCollection conditionEntries = splitScheme.getDynamicObjectCollection("c_entry");
            for (DynamicObject conditionEntry : conditionEntries) {
                properties.add(conditionEntry.getString("field"));
            }
            // 拆分维度对应的单据和计划条目维度值集合
            DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
            for (DynamicObject dimensionEntry : dimensionEntries) {
                properties.add(dimensionEntry.getString("detailkey"));
                properties.add(dimensionEntry.getString("plankey"));
            }
        }
		// The AR and AP lists differ in only two fields: the core bill number (e_corebillno versus
		// corebillno) and the plan rate (p_recrate versus p_payrate).
		if (isAr) {
			// 应收通用字段
			properties.add("e_corebillno");
			properties.add("corebillid");
			properties.add("plancorebillno");
			properties.add("plancorebillid");
			properties.add("e_conbillnumber");
			properties.add("e_splitdimensionid");
			properties.add("p_recrate");// 计划条目的预收比例
			properties.add("p_splitdimensionid");
			properties.add("plancontract");
			properties.add("plancorebilltype");
		} else {
			// 应付通用字段
			properties.add("corebillno");
			properties.add("corebillid");
			properties.add("plancorebillno");
			properties.add("plancorebillid");
			properties.add("e_conbillnumber");
			properties.add("e_splitdimensionid");
			properties.add("p_payrate");// 计划条目的预付比例
			properties.add("p_splitdimensionid");
			properties.add("plancontract");
			properties.add("plancorebilltype");
		}
		// Adds the selectors of the enabled receipt or payment dimensions.
		properties.addAll(getPayDimensionNeedProperties(isAr));
		return properties;
	}

	/**
	 * Always returns the recdimension or paydimension field itself. It then adds selector paths
	 * for every enabled dimension that applies to AR or AP, resolved against the bill's material
	 * entry (entry for AR, detailentry for AP) and its planentity entry.
	 */
	public static Set<String> getPayDimensionNeedProperties(boolean isAr) {
		Set<String> properties = new HashSet<>(8);
		properties.add(isAr ? "recdimension" : "paydimension");
		String entityName = isAr ? "ar_finarbill" : "ap_finapbill";
		String matEntryKey = isAr ? "entry" : "detailentry";
		String planEntryKey = "planentity";
		Set<Long> dimensionIds = new HashSet<>(4);
		String applicableField = isAr ? "isrec" : "ispay";
		// 过滤启用的维度
		DynamicObjectCollection result = QueryServiceHelper.query("bd_recpaydimension", "id",
				new QFilter[] { new QFilter(applicableField, "=", "1"), new QFilter("enable", "=", "1") });
		if (result != null) {
			for (DynamicObject row : result) {
				long dimId = row.getLong("id");
				// Rows with an id of 0 are skipped.
				if (dimId != 0)
					dimensionIds.add(dimId);
			}
		}
		// When no dimension qualifies, the selector lookup is skipped and only the dimension field
		// is returned.
		if (!dimensionIds.isEmpty()) {
			List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds(entityName, dimensionIds,
					matEntryKey, planEntryKey);
			properties.addAll(dimSelectors);
		}
		return properties;
	}

	/**
	 * Returns every scheme, enabled or not, in no set order, capped at the first 10000 primary
	 * keys.
	 */
	public static DynamicObject[] getAllSchemes(boolean isAr) {
		String entityName = isAr ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, null, "", 10000);
		return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
	}

	/**
	 * Same as getAllSchemes, but limited to schemes whose enable flag is "1".
	 */
	public static DynamicObject[] getAllEnableSchemes(boolean isAr) {
		String entityName = isAr ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[] { new QFilter("enable", "=", "1") },
				"", 10000);
		return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
	}
	
	/**
	 * Loads exactly the given ids from the AR or AP scheme entity chosen by finBillName.
	 */
	public static DynamicObject[] getSchemesBySchemeIds(String finBillName, List<Long> schemeIds) {
		String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(schemeName));
	}

	/**
	 * 获取收付款单可匹配的启用方案，按创建时间排序，具体条件由matchSingleScheme过滤
	 * 
	 * @param finBill 收付款单
	 */
	public static DynamicObject[] getMatchSchemes(DynamicObject finBill) {
		// The bill's own entity name decides between the AR and AP scheme entity.
		String finName = finBill.getDynamicObjectType().getName();
		String schemeName = "ar_finarbill".equals(finName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		// Ordering by createtime matters because matchSingleScheme returns the first scheme that
		// matches, so an older scheme wins over a newer one.
		List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName,
				new QFilter[] { new QFilter("enable", "=", "1") }, "createtime", 10000);
		return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(schemeName));
	}

	/**
	 * 获取收付款单可匹配的启用方案，按创建时间排序，具体条件由matchSingleScheme过滤
	 * 
	 * @param finBillName 收付款单标识
	 */
	public static DynamicObject[] getMatchSchemes(String finBillName) {
		String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName,
				new QFilter[] { new QFilter("enable", "=", "1") }, "createtime", 10000);
		return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(schemeName));
	}

	/**
	 * 获取收付款单可匹配的启用方案，按创建时间排序，orgId不参与过滤
	 * 
	 * @param finBillName 收付款单标识
	 * @param orgId       实体所在组织
	 */
	public static DynamicObject[] getMatchSchemes(String finBillName, long orgId) {
		String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName,
				new QFilter[] { new QFilter("enable", "=", "1") }, "createtime", 10000);
		return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(schemeName));
	}

	/**
	 * 找第一个满足条件的方案
	 * 
	 * @param finBill 收付款单
	 * @param schemes 待匹配的方案
	 */
	public static DynamicObject matchSingleScheme(DynamicObject finBill, DynamicObject[] schemes) {
		// Tries the schemes in array order and returns the first whose conditions all hold, or
		// null if none does. A scheme with no condition rows matches every bill.
		DynamicObject result = null;
        for (DynamicObject scheme : schemes) {
            boolean match = true;
            DynamicObjectCollection conditionEntries = scheme.getDynamicObjectCollection("c_entry");
            for (DynamicObject conditionEntry : conditionEntries) {
                String field = conditionEntry.getString("field");
                String condition = conditionEntry.getString("condition");
                String conditionValue = conditionEntry.getString("clargevalue_tag");
                // The condition's field is read straight from the bill by name. A null value fails
                // the scheme whatever the operator, including "notin" and "!=".
                Object finBillValue = finBill.get(field);
                if (finBillValue == null) {
                    match = false;
                    break;
                } else {
                    String fieldValueId;
                    // Reference fields are compared by their id in text form, and plain values by
                    // their toString text.
                    if (finBillValue instanceof DynamicObject) {
                        fieldValueId = String.valueOf(((DynamicObject) finBillValue).getLong("id"));
                    } else {
                        fieldValueId = finBillValue.toString();
                    }
                    if ("in".equals(condition)) {
                        // "in" and "notin" test whether the tag text contains the value text as a
                        // whole item, not whether they are equal.
                        if (!containsValue(conditionValue, fieldValueId)) {
                            match = false;
                            break;
                        }
                    }
                    if ("notin".equals(condition)) {
                        if (containsValue(conditionValue, fieldValueId)) {
                            match = false;
                            break;
                        }
                    }
                    // "=" and "!=" compare the whole text exactly. A condition with any other
                    // operator string does not affect the match.
                    if ("=".equals(condition)) {
                        if (!fieldValueId.equals(conditionValue)) {
                            match = false;
                            break;
                        }
                    }
                    if ("!=".equals(condition)) {
                        if (fieldValueId.equals(conditionValue)) {
                            match = false;
                            break;
                        }
                    }
                }
            }
            // The first matching scheme is logged by name, and the loop stops there.
            if (match) {
                logger.info("match a splitscheme:" + scheme.getString("name"));
                result = scheme;
                break;
            }
        }
		return result;
	}

	/**
	 * Queries the enabled schemes again on every call, then matches against them.
	 */
	public static DynamicObject matchSingleScheme(DynamicObject finBill) {
		DynamicObject[] schemes = getMatchSchemes(finBill);
		return matchSingleScheme(finBill, schemes);
	}

	private static boolean containsValue(String conditionValue, String value) {
		if (value.isEmpty()) {
			return conditionValue.contains(value);
		}
		int from = conditionValue.indexOf(value);
		while (from >= 0) {
			int end = from + value.length();
			boolean startOk = from == 0 || !Character.isLetterOrDigit(conditionValue.charAt(from - 1));
			boolean endOk = end == conditionValue.length() || !Character.isLetterOrDigit(conditionValue.charAt(end));
			if (startOk && endOk) {
				return true;
			}
			from = conditionValue.indexOf(value, from + 1);
		}
		return false;
	}

}
