/*
 * Reads custom receipt/payment dimension settings from the bd app's RecPayDimensionService through
 * DispatchServiceHelper and turns them into field-level helpers for settlement. getDimFieldMapping
 * and batchGetDimFieldMappings call the service, and parseDimFieldMappingResult wraps the returned
 * maps into DimFieldMappingResult: a material-entry map and a plan-entry map, each keyed by
 * dimension member code and holding entity.field paths. buildDimensionMappings joins the two maps
 * on member code, and extractMainDimCombosFromEntries collects distinct value combinations from
 * entries, keyed by buildComboKey. buildPreEntryDimFilter turns such combinations into an OR of
 * AND filters on material-entry fields. Service failures are logged and come back as null or empty
 * results, not as exceptions.
 */
package kd.fi.arapcommon.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

/**
 * 收付款定制维度工具类
 * <p>
 * 提供与 bd 模块 RecPayDimensionService 交互的公共方法，
 * 用于从单据分录上拆分出维度成员字段
 */
public class PayDimensionHelper {
    private static final Log logger = LogFactory.getLog(PayDimensionHelper.class);
    // bd 模块服务标识常量
    private static final String SERVICE_APP = "bd";
    private static final String SERVICE_NAME = "sbd";
    private static final String SERVICE_CLASS = "RecPayDimensionService";
    /**
     * Keys of the service result map that hold the material-entry and plan-entry mappings.
     */
    private static final String DIM_MAP_KEY_MAT_ENTRY = "matentry";
    private static final String DIM_MAP_KEY_PR_ENTRY = "prentry";
    /**
     * Reference fields on the bill that hold the dimension; getDimensionFieldName picks one by
     * entity name.
     */
    private static final String FIELD_PAY_DIMENSION = "paydimension";
    private static final String FIELD_REC_DIMENSION = "recdimension";
    // 结算参数：2=按计划结算
    private static final int SETTLE_PARAM_PLAN = 2;

    /**
     * 获取核算维度字段映射关系
     *
     * @param payDimensionId 收付款定制维度ID
     */
    public static DimFieldMappingResult getDimFieldMapping(String entityNumber, Long payDimensionId) {
    	logger.info("arapcommon-getDimFieldMapping: entityNumber={}, payDimensionId={}",entityNumber, payDimensionId);
        // A null entity, a null id or id 0 returns null without calling the service, so 0 means
        // "no dimension".
        if (entityNumber == null || payDimensionId == null || payDimensionId == 0L) {
            return null;
        }
        // Any exception is logged and turned into null, including a ClassCastException when the
        // service returns something other than a map, so callers cannot tell a failure from an
        // absent mapping.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    SERVICE_APP, SERVICE_NAME, SERVICE_CLASS,
                    "getDimFieldMapping", new Object[]{entityNumber, payDimensionId});
            logger.info("arapcommon-getDimFieldMapping: result{}",result);
            return parseDimFieldMappingResult(result);
        } catch (Exception e) {
        	logger.error("arapcommon-getDimFieldMapping-error: entityNumber={}, payDimensionId={}",entityNumber, payDimensionId,e);
            return null;
        }
    }

    /**
     * 批量获取核算维度字段映射关系
     *
     * @param entityNumber   实体编号
     * @param payDimensionIds 收付款定制维度ID列表
     * @return key=payDimensionId, value=DimFieldMappingResult
     */
    public static Map<Long, DimFieldMappingResult> batchGetDimFieldMappings(String entityNumber, Collection<Long> payDimensionIds) {
        logger.info("batchGetDimFieldMappings: entityNumber={}, payDimensionIds={}", entityNumber,payDimensionIds);
        // Missing input returns a new empty map without calling the service.
        if (entityNumber == null || payDimensionIds == null || payDimensionIds.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, DimFieldMappingResult> resultMap = new HashMap<>(payDimensionIds.size());
        try {
            @SuppressWarnings("unchecked")
            Map<Long, Map<String, Object>> batchResult = (Map<Long, Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService(SERVICE_APP, SERVICE_NAME, SERVICE_CLASS,
                            "batchGetDimFieldMappings", new Object[]{entityNumber, payDimensionIds});
            logger.info("arapcommon-batchGetDimFieldMappings: batchResult{}",batchResult);
            // Ids whose result map is null or empty are left out, so a missing key means no
            // mapping. If parsing throws part way through, the entries already added are still
            // returned.
            if (batchResult != null) {
                for (Map.Entry<Long, Map<String, Object>> entry : batchResult.entrySet()) {
                    DimFieldMappingResult parsed = parseDimFieldMappingResult(entry.getValue());
                    if (parsed != null) {
                        resultMap.put(entry.getKey(), parsed);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("batchGetDimFieldMappings-error: entityNumber={}, payDimensionIds={}", entityNumber,payDimensionIds,e);
        }
        return resultMap;
    }

    /**
     * 解析维度字段映射结果（单条）
     */
    @SuppressWarnings("unchecked")
    private static DimFieldMappingResult parseDimFieldMappingResult(Map<String, Object> result) {
        // A null or empty service result gives null, which callers treat as no mapping.
        if (result == null || result.isEmpty()) {
            return null;
        }
        DimFieldMappingResult mappingResult = new DimFieldMappingResult();
        // matentry: key=成员编码, value="matentry.posidc"（目标实体.目标字段，不含源实体前缀）
        Object matEntryObj = result.get(DIM_MAP_KEY_MAT_ENTRY);
        // The casts are unchecked: a missing key leaves that mapping null, and wrong element types
        // only fail later, when the map is read as strings.
        Map<String, String> matEntryMap = (Map<String, String>) matEntryObj;
        mappingResult.setMatEntryMapping(matEntryMap);
        // prentry: key=成员编码, value="entryentity.posidc"（目标实体.目标字段，不含源实体前缀）
        Object prEntryObj = result.get(DIM_MAP_KEY_PR_ENTRY);
        Map<String, String> prEntryMap = (Map<String, String>) prEntryObj;
        mappingResult.setPlanEntryMapping(prEntryMap);
        return mappingResult;
    }


    /**
     * 获取维度字段名称
     * ar_finarbill、ar_busbill 使用 recdimension 字段，其余单据使用 paydimension 字段
     */
    private static String getDimensionFieldName(DynamicObject finBill) {
        String entityName = finBill.getDataEntityType().getName();
        // Only ar_finarbill and ar_busbill use recdimension; every other entity, unknown ones
        // included, falls back to paydimension.
        if ("ar_finarbill".equals(entityName) || "ar_busbill".equals(entityName)) {
            // 应收单据
            return FIELD_REC_DIMENSION;
        }
        return FIELD_PAY_DIMENSION;
    }

    /**
     * 获取收付款定制维度ID
     *
     * @param finBill  财务单据
     * @return 收付款定制维度ID，无则返回null
     */
    public static Long getPayDimensionId(DynamicObject finBill) {
        if (finBill == null) {
            return null;
        }
        // 根据当前实体获取对应的维度字段名
        String dimField = getDimensionFieldName(finBill);
        // Null when the bill's dimension reference is empty; otherwise the id of the referenced
        // object.
        DynamicObject payDimension = finBill.getDynamicObject(dimField);
        return (payDimension == null) ? null : payDimension.getLong("id");
    }

    /**
     * 构建维度参数映射
     * <p>
     * 从 getDimFieldMapping() 返回结果中提取 matEntryMapping 和 planEntryMapping，
     * 按成员编码匹配，生成 detailField → planField 的映射。
     * <p>
     * 如：matEntryMapping={"1":"matentry.posidc", "2":"matentry.osid"},
     *      planEntryMapping={"1":"entryentity.posidc", "2":"entryentity.osid"}
     * →  [("posidc","posidc"), ("osid","osid")]
     * <p>
     * 如：matEntryMapping={"01":"matentry.pdimension_materiel", "02":"matentry.pdimension_exppro"},
     *      planEntryMapping={"01":"entryentity.pdimension_materiel", "02":"entryentity.pdimension_exppro"}
     * →  [("pdimension_materiel","pdimension_materiel"), ("pdimension_exppro","pdimension_exppro")]
     * <p>
     * 返回 LinkedHashMap：key = 明细关联字段名（如 "posidc"），value = 计划关联字段名（如 "posidc"）
     *
     * @param mappingResult getDimFieldMapping() 的返回结果
     * @return 维度映射；无映射时返回空映射
     */
    public static LinkedHashMap<String, String> buildDimensionMappings(DimFieldMappingResult mappingResult) {
        // Iteration follows matEntryMapping, and the LinkedHashMap keeps that order in the result.
        LinkedHashMap<String, String> dimensionMappings = new LinkedHashMap<>(8);
        if (mappingResult == null) {
            return dimensionMappings;
        }
        Map<String, String> matEntryMapping = mappingResult.getMatEntryMapping();
        Map<String, String> planEntryMapping = mappingResult.getPlanEntryMapping();
        if (matEntryMapping == null || matEntryMapping.isEmpty()) {
            return dimensionMappings;
        }

        // Pairs are joined on member code. With matEntryMapping
        // {"1":"matentry.a","2":"matentry.b"} and planEntryMapping {"1":"entryentity.x"}, only
        // code 1 has a plan path, so the result is {a=x}. When two codes yield the same detail
        // name, the later one overwrites the earlier.
        for (Map.Entry<String, String> entry : matEntryMapping.entrySet()) {
            String dimMemberCode = entry.getKey();
            String matFieldPath = entry.getValue();

            // 从matEntry中提取明细字段名（detailField）
            String detailKey = extractFieldName(matFieldPath);
            // Null only for a null or empty path; such a member is skipped.
            if (detailKey == null) {
                continue;
            }

            // 在planEntry中查找同一成员编码对应的字段路径，提取计划字段名（planField）
            String planKey = null;
            if (planEntryMapping != null && planEntryMapping.containsKey(dimMemberCode)) {
                String planFieldPath = planEntryMapping.get(dimMemberCode);
                planKey = extractFieldName(planFieldPath);
            }
            // A member without a plan counterpart is dropped rather than mapped to null.
            if (planKey != null) {
                dimensionMappings.put(detailKey, planKey);
            }
        }
        return dimensionMappings;
    }

    /**
     * 从字段路径中提取最后的段名
     * 例如: "matentry.posidc" -> "posidc"
     *      "entryentity.posidc" -> "posidc"
     *      "entryentity.pdimension_exppro" -> "pdimension_exppro"
     *      "matentry.pdimension_materiel" -> "pdimension_materiel"
     *
     * 注意：不能用下划线 "_" 作为分隔符，因为目标字段名本身可能包含下划线，
     * 例如 "pdimension_materiel" 的原始路径为 "pdimension.pdimension_materiel"，
     * 若按 "_" 截取会错误返回 "materiel" 而非完整字段名 "pdimension_materiel"。
     */
    public static String extractFieldName(String fieldPath) {
        if (fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }
        // 取最后一个 "." 之后的部分（即 entryentity.xxx 或 matentry.xxx 中的 xxx）
        int dotIndex = fieldPath.lastIndexOf('.');
        // A path without a dot, with a leading dot such as ".x", or with a trailing dot such as
        // "a." is returned unchanged rather than as an empty string.
        if (dotIndex > 0 && dotIndex < fieldPath.length() - 1) {
            return fieldPath.substring(dotIndex + 1);
        }
        return fieldPath;
    }

    /**
     * 根据结算参数判断是否为按计划结算（2=按计划结算）
     */
    public static boolean isPlanSettle(int settleParam) {
        // Any other value, including 0, makes extractMainDimCombosFromEntries read the
        // material-entry mapping.
        return settleParam == SETTLE_PARAM_PLAN;
    }

    /**
     * 将维度值Map排序后序列化为组合键字符串，用于分组判断
     * 不同维度组合对应不同的组合键
     */
    public static String buildComboKey(Map<String, Object> dimValues) {
        if (dimValues == null || dimValues.isEmpty()) {
            return "";
        }
        // Sorting by key makes the result independent of insertion order: {b=2, a=null} and
        // {a=null, b=2} both give "a=;b=2;". A null value and an empty string produce the same
        // text, and a null key makes the TreeMap throw NullPointerException.
        TreeMap<String, Object> sorted = new TreeMap<>(dimValues);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            sb.append(entry.getKey()).append('=');
            Object value = entry.getValue();
            sb.append(value == null ? "" : value.toString());
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * 从指定分录集合中提取去重后的主单维度组合（有序Map）
     * <p>
     * 按 entityNumber + dimId 获取维度映射，根据结算参数选择计划分录或物料分录的字段映射，
     * 从分录上拆出维度成员，按组合键分组后返回去重集合。
     *
     * @param entityNumber       实体编号（用于获取维度映射）
     * @param dimId              收付款定制维度ID
     * @param settleParam        结算参数：2=按计划结算
     * @param entries            分录集合
     * @return 有序映射：组合键 → 维度值Map（相同组合取第一条）
     */
    public static LinkedHashMap<String, Map<String, Object>> extractMainDimCombosFromEntries(
            String entityNumber, long dimId, int settleParam, boolean isAr,
            DynamicObjectCollection entries) {
        LinkedHashMap<String, Map<String, Object>> result = new LinkedHashMap<>(8);
        // dimId 0 means no dimension, so nothing is extracted.
        if (dimId == 0 || entries == null || entries.isEmpty()) {
            return result;
        }
        // 获取维度映射，判断是按计划/物料结算
        DimFieldMappingResult mapping = getDimFieldMapping(entityNumber, dimId);
        if (mapping == null) {
            return result;
        }
        // An empty or missing chosen mapping yields an empty result, even if the other mapping has
        // fields.
        boolean isPlan = isPlanSettle(settleParam);
        Map<String, String> fieldMapping = isPlan ?
                mapping.getPlanEntryMapping() : mapping.getMatEntryMapping();
        if (fieldMapping == null || fieldMapping.isEmpty()) {
            return result;
        }
        // 逐条分录提取维度值
        for (DynamicObject entry : entries) {
            Map<String, Object> dimValues = CommonSettleServiceHelper.extractDimensionValues(entry, fieldMapping);
            // Entries with no values are skipped. For example, entries giving {01=5}, {01=5} and
            // {01=7} produce two combinations, keyed "01=5;" and "01=7;", in first-seen order.
            if (dimValues.isEmpty()) {
                continue;
            }
            // putIfAbsent：同一组合只记录第一条
            result.putIfAbsent(buildComboKey(dimValues), dimValues);
        }
        return result;
    }

    /**
     * 构建多组合维度的预付单查询过滤条件
     */
    public static QFilter buildPreEntryDimFilter(String billType, long dimId,
                                                           Collection<Map<String, Object>> comboValues) {
        if (comboValues == null || comboValues.isEmpty()) {
            return null;
        }
        // billType serves as the entity number, so the mapping is the one that entity defines for
        // dimId.
        DimFieldMappingResult mapping = getDimFieldMapping(billType, dimId);
        if (mapping == null || mapping.getMatEntryMapping() == null || mapping.getMatEntryMapping().isEmpty()) {
            return null;
        }
        Map<String, String> matMapping = mapping.getMatEntryMapping();
        QFilter dimFilter = null;
        for (Map<String, Object> combo : comboValues) {
            QFilter comboFilter = null;
            // Within a combination the member values are ANDed, and combinations are ORed below.
            // With mapping {01:"matentry.a",02:"matentry.b"} and combinations
            // [{01=1,02=2},{01=3}], the filter is (matentry.a=1 AND matentry.b=2) OR
            // (matentry.a=3). The full path, not its last segment, is the filter field.
            for (Map.Entry<String, String> dimEntry : matMapping.entrySet()) {
                String dimMemberCode = dimEntry.getKey();
                Object dimValue = combo.get(dimMemberCode);
                String fieldName = dimEntry.getValue();
                // A member with no value in the combination is logged and left out, which widens
                // that combination's condition instead of failing.
                if(fieldName != null && dimValue != null) {
                    QFilter fieldFilter = new QFilter(fieldName, "=", dimValue);
                    comboFilter = (comboFilter == null) ? fieldFilter : comboFilter.and(fieldFilter);
                } else {
                    logger.warn("fieldName\uff1a{}\uff0cdimValue\uff1a{}", fieldName, dimValue);
                }
            }
            // A combination with no usable member adds no clause; if none has one, null is
            // returned.
            if (comboFilter != null) {
                dimFilter = (dimFilter == null) ? comboFilter : dimFilter.or(comboFilter);
            }
        }
        return dimFilter;
    }

    /**
     * 维度字段映射结果
     */
    public static class DimFieldMappingResult {
        /** key=成员编码, value="matentry.posidc" （目标实体.目标字段）*/
        private Map<String, String> matEntryMapping;
        /** key=成员编码, value="entryentity.posidc" （目标实体.目标字段）*/
        private Map<String, String> planEntryMapping;

        public Map<String, String> getMatEntryMapping() {
            return matEntryMapping;
        }

        /**
         * The setters keep the caller's map reference, so later changes to that map show through
         * this result; either map may be null.
         */
        public void setMatEntryMapping(Map<String, String> matEntryMapping) {
            this.matEntryMapping = matEntryMapping;
        }

        public Map<String, String> getPlanEntryMapping() {
            return planEntryMapping;
        }

        public void setPlanEntryMapping(Map<String, String> planEntryMapping) {
            this.planEntryMapping = planEntryMapping;
        }
    }
}
