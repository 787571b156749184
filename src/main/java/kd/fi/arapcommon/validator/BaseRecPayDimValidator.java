/*
 * Shared helpers for validators that compare receipt/payment dimension fields. They cover a
 * process-wide cache of dimension configuration keyed by source bill type, batch queries that map
 * source entries or bills to a dimension id, a remote call that turns a dimension id into a map of
 * field-name sets, and a metadata check that those fields exist on an entry. They also bulk-load
 * entry field values and compare them pairwise. Data moves in that order: querySrcEntryPayDimIds
 * gives dimension ids, getDimensionFields gives field names, checkFieldsExistOnEntity confirms
 * them and collects display names, and batchLoadCoreEntryFieldValues supplies the counterpart
 * values for findMismatchedDimensionField. CONFIG_CACHE is static and shared by every instance,
 * while idToNumber belongs to one validator instance.
 */
package kd.fi.arapcommon.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 收付款维度校验基类
 * 提供维度字段获取、配置加载、数据查询等公共方法
 * 子类可复用这些方法实现各自的校验逻辑
 */
public abstract class BaseRecPayDimValidator extends AbstractValidator {
    
    private static final Log logger = LogFactory.getLog(BaseRecPayDimValidator.class);
    
    /** 收付款维度配置实体 */
    protected static final String ENTITY_RECPAYDIM_CONFIG = "arap_recpaydimconfig";
    
    /** 核心单据明细分录编码 */
    protected static final String CORE_ENTRY_KEY = "billentry";
    
    /** 配置缓存 */
    protected static volatile Map<String, RecPayDimConfig> CONFIG_CACHE = null;
    
    /** 配置加载锁 */
    protected static final Object CONFIG_LOCK = new Object();
    
    /** 维度服务常量 */
    protected static final String SERVICE_APP = "bd";
    /**
     * Together with SERVICE_APP, these are the app, service and class names passed to
     * DispatchServiceHelper.invokeBizService in getDimensionFields.
     */
    protected static final String SERVICE_NAME = "sbd";
    protected static final String SERVICE_CLASS = "RecPayDimensionService";
    
    /**
     * 收付款维度配置类
     */
    protected static class RecPayDimConfig {
        /**
         * Key of CONFIG_CACHE, read from srcbilltype.id of the configuration row.
         */
        public String srcBillType;       // 源单据类型
        /**
         * Field code whose referenced id is the dimension id; querySrcEntryPayDimIds throws errMsg
         * when it is null.
         */
        public String srcBillField;      // 源单据上的维度字段编码
        /**
         * When true, the field sits on entry srcBillEntry and results are keyed by entry id; when
         * false, it sits on the header and results are keyed by bill id.
         */
        public boolean entryField;       // 是否在分录上
        public String srcBillEntry;      // 源单据分录标识
    }
    
    /**
     * Filled only by queryBillNo with successful lookups, so bills that were not found are queried
     * again on every call.
     */
    private Map<Long, String> idToNumber = new HashMap<>(20);
    
    /**
     * 确保配置已加载到缓存（双重检查锁定）
     * 
     * @return 配置Map，key为源单据类型
     */
    protected Map<String, RecPayDimConfig> loadRecPayDimConfigs() {
        // Lock-free fast path; because CONFIG_CACHE is volatile, a map assigned under the lock is
        // visible here. An empty map counts as not loaded, so an empty config table or a failed
        // query sends every call back into the lock to query again.
        if (CONFIG_CACHE != null && !CONFIG_CACHE.isEmpty()) {
            return CONFIG_CACHE;
        }
        synchronized (CONFIG_LOCK) {
            // 双重检查
            if (CONFIG_CACHE != null && !CONFIG_CACHE.isEmpty()) {
                return CONFIG_CACHE;
            }
            // The map is built locally and assigned only once complete, so readers on the fast
            // path never see it half filled.
            Map<String, RecPayDimConfig> result = new HashMap<>();
            try {
                // A null filter reads every configuration row.
                DynamicObjectCollection rows = QueryServiceHelper.query(
                    ENTITY_RECPAYDIM_CONFIG,
                    "srcbilltype.id,srcbillfield,isentryfield,srcbillentry",
                    null
                );
                for (DynamicObject row : rows) {
                    String billType = row.getString("srcbilltype.id");
                    String srcBillField = row.getString("srcbillfield");
                    boolean isEntryField = row.getBoolean("isentryfield");
                    String srcBillEntry = row.getString("srcbillentry");
                    RecPayDimConfig config = new RecPayDimConfig();
                    config.srcBillType = billType;
                    config.srcBillField = srcBillField;
                    config.entryField = isEntryField;
                    config.srcBillEntry = srcBillEntry;
                    // If two rows share a bill type, the row read later replaces the earlier one.
                    result.put(billType, config);
                }
            } catch (Exception e) {
                // The error is logged and rethrown, so a failed load is never assigned to the
                // cache.
                logger.error("加载收付款维度配置失败", e);
                throw new KDBizException("加载收付款维度配置失败");
            }
            CONFIG_CACHE = result;
            return CONFIG_CACHE;
        }
    }
    
    /**
     * 查询源分录上的收付款维度ID
     * 
     * @param sourceBillType 源单据类型
     * @param srcEntryIds    源分录ID列表
     * @param srcBillIds     源单据ID列表
     * @param errMsg         配置不完整时的错误信息
     * @return 源分录ID（维度在主表上时为源单据ID）到收付款维度ID的映射
     */
    protected Map<Long, Long> querySrcEntryPayDimIds(String sourceBillType, List<Long> srcEntryIds, List<Long> srcBillIds, String errMsg) {
        Map<String, RecPayDimConfig> configs = loadRecPayDimConfigs();
        
        // No config for this type means it has no dimension; the empty map returned lets callers
        // skip the check.
        RecPayDimConfig config = configs.get(sourceBillType);
        if (config == null) {
            // 未配置收付款维度，无需校验
            return Collections.emptyMap();
        }
        
        // 检查必要的配置字段是否存在
        if (config.srcBillField == null || (config.entryField && config.srcBillEntry == null)) {
            // Without the field code, or without the entry key for an entry-level config, no
            // selector can be built, so the caller's message is thrown as a business error.
            throw new KDBizException(errMsg);
        }
        
        Map<Long, Long> result = new HashMap<>();
        try {
            // For a header-level config only srcBillIds is used; for an entry-level config only
            // srcEntryIds is used. For example, srcBillEntry "entry" with srcBillField "dim"
            // selects "entry.id,entry.dim.id" filtered on entry.id.
            if (!config.entryField) {
                // 在主表上：一次性批量查询主表维度，建立单据ID到维度ID的映射
                DynamicObjectCollection rows = QueryServiceHelper.query(
                    sourceBillType,
                    "id," + config.srcBillField + ".id",
                    new QFilter[]{
                        new QFilter("id", "in", srcBillIds)
                    }
                );
                for (DynamicObject row : rows) {
                    long billId = row.getLong("id");
                    long dimId = row.getLong(config.srcBillField + ".id");
                    result.put(billId, dimId);
                }
            } else {
                // 在分录上：一次性查询所有分录维度
                DynamicObjectCollection rows = QueryServiceHelper.query(
                    sourceBillType,
                    config.srcBillEntry + ".id," + config.srcBillEntry + "." + config.srcBillField + ".id",
                    new QFilter[]{
                        new QFilter(config.srcBillEntry + ".id", "in", srcEntryIds)
                    }
                );
                for (DynamicObject row : rows) {
                    long entryId = row.getLong(config.srcBillEntry + ".id");
                    long dimId = row.getLong(config.srcBillEntry + "." + config.srcBillField + ".id");
                    result.put(entryId, dimId);
                }
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so a failure does not look the same to the
            // caller as rows with no match.
            logger.error("查询来源单维度失败: sourceBillType={}", sourceBillType, e);
            throw new KDBizException("查询来源单维度失败: " + sourceBillType);
        }
        return result;
    }
    
    /**
     * 批量查询单据主表维度ID
     * 
     * @param typeToIds 单据类型到单据ID集合的映射
     * @param dimField 维度字段名
     * @return 单据ID到维度ID的映射
     */
    protected Map<Long, Long> batchQueryBillPayDimId(Map<String, Set<Long>> typeToIds, String dimField) {
        // All entity types feed one result map, so an id found under two types keeps the value
        // from whichever type is iterated last.
        Map<Long, Long> result = new HashMap<>();
        for (Map.Entry<String, Set<Long>> e : typeToIds.entrySet()) {
            String entityType = e.getKey();
            Set<Long> ids = e.getValue();
            // An empty id set is skipped, so no query is sent with an empty "in" filter.
            if (ids.isEmpty()) {
                continue;
            }
            try {
                DynamicObjectCollection rows = QueryServiceHelper.query(
                    entityType,
                    "id," + dimField + ".id",
                    new QFilter[]{
                        new QFilter("id", "in", ids)
                    }
                );
                for (DynamicObject row : rows) {
                    result.put(row.getLong("id"), row.getLong(dimField + ".id"));
                }
            } catch (Exception ex) {
                // Each type's failure is logged and the loop goes on, so the other types still
                // contribute their rows.
                logger.error("批量查询单据维度失败: entityType={}", entityType, ex);
            }
        }
        return result;
    }
    
    /**
     * 查询单据编号
     * 
     * @param entityType 单据类型
     * @param billId     单据ID
     * @return 单据编号
     */
    protected String queryBillNo(String entityType, long billId) {
        // Zero is treated as no bill, and null is returned without a query.
        if (billId == 0) {
            return null;
        }
        // 先从缓存查找
        if (idToNumber.containsKey(billId)) {
            return idToNumber.get(billId);
        }
        // 缓存未命中，查询数据库
        try {
            DynamicObjectCollection rows = QueryServiceHelper.query(
                entityType,
                "id,billno",
                new QFilter[]{new QFilter("id", "=", billId)}
            );
            if (rows.isEmpty()) {
                // A missing bill is not cached.
                return null;
            } else {
                String billNo = rows.get(0).getString("billno");
                idToNumber.put(billId, billNo);
                return billNo;
            }
        } catch (Exception e) {
            // The exception is not passed to the log, and the caller gets null exactly as for a
            // missing bill.
            logger.warn("查询单据编号失败: entityType={}, billId={}", entityType, billId);
            return null;
        }
    }
    
    /**
     * 获取维度映射配置
     * 
     * @param entityNumber 实体编码
     * @param dimensionId  维度ID
     * @return 维度字段映射
     */
    @SuppressWarnings("unchecked")
    protected Map<String, LinkedHashSet<String>> getDimensionFields(String entityNumber, Long dimensionId) {
        try {
            // If the returned object is not a Map, the cast throws inside the try and null is
            // returned; element types are not checked here.
            Map<String, LinkedHashSet<String>> result = (Map<String, LinkedHashSet<String>>) DispatchServiceHelper.invokeBizService(
                SERVICE_APP,
                SERVICE_NAME,
                SERVICE_CLASS,
                "getRecPayDimensionFields",
                new Object[]{ entityNumber, dimensionId }
            );
            // Logs the whole returned mapping at info level on every call.
            logger.info("获取维度字段成功: entityNumber={}, dimensionId={}, result={}", entityNumber, dimensionId, result);
            return result;
        } catch (Exception e) {
            logger.error("获取维度字段失败: entityNumber={}, dimensionId={}", entityNumber, dimensionId, e);
            // Failure is signalled by null rather than an empty map, so callers must test for
            // null.
            return null;
        }
    }
    
    /**
     * 检查字段是否存在于实体上（支持分录）
     * 
     * @param entityName        实体名称
     * @param entryKey          分录标识
     * @param fieldNames        字段名列表
     * @param fieldDescriptions 输出的字段显示名称映射
     * @return 是否全部存在
     */
    protected boolean checkFieldsExistOnEntity(String entityName, String entryKey, Set<String> fieldNames, Map<String, String> fieldDescriptions) {
        // Only the entry property named entryKey is inspected, and fieldNames must be qualified as
        // entryKey.field. For example, entryKey billentry and a child property material are
        // matched as "billentry.material".
        try {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            if (entityType == null) {
                return false;
            }
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty prop : properties) {
                // Header fields and other entries are skipped; the method returns from within the
                // first entry whose name matches.
                if (!(prop instanceof EntryProp) || !entryKey.equals(prop.getName())) {
                    continue;
                }
                //查找该分录下所有属性的名称
                EntryProp ep = (EntryProp) prop;
                // The entry's item type holds its child properties, which are indexed here under
                // their qualified names.
                DataEntityPropertyCollection entryProps = ep._collectionItemPropertyType.getProperties();
                Map<String, IDataEntityProperty> existNames = new HashMap<>(entryProps.size());
                for (IDataEntityProperty eProp : entryProps) {
                    String name = eProp.getName();
                    String fullName = entryKey + "." + name;
                    existNames.put(fullName, eProp);
                }
                //检查字段是否存在于分录集合中，同时获取字段显示名称，如果不存在，则返回false
                for (String fieldName : fieldNames) {
                    // Stops at the first missing field and returns false; fieldDescriptions may
                    // already hold names for the fields checked before it.
                    if (!existNames.containsKey(fieldName)) {
                        logger.warn("实体[{}]分录[{}]上不存在字段[{}]", entityName, entryKey, fieldName);
                        return false;
                    } else {
                        IDataEntityProperty eProp = existNames.get(fieldName);
                        if (eProp instanceof DynamicProperty) {
                            DynamicProperty dp = (DynamicProperty) eProp;
                            String displayName = null;
                            if (dp.getDisplayName() != null) {
                                displayName = dp.getDisplayName().getLocaleValue();
                            }
                            // Uses the display name for the current locale, falling back to the
                            // field code when the name is absent or empty.
                            fieldDescriptions.put(fieldName, StringUtils.isEmpty(displayName) ? fieldName : displayName);
                        }
                    }
                }
                // 填充字段描述映射（key=字段编码, value=显示名称）
                for (String f : fieldNames) {
                    // Found fields that are not DynamicProperty get their own code, so on success
                    // every requested field has a description, while keys the caller put in
                    // beforehand are kept.
                    if (!fieldDescriptions.containsKey(f)) {
                        fieldDescriptions.put(f, f);
                    }
                }
                return true;
            }
            // Reached only when no entry property with that name exists on the entity.
            logger.warn("实体[{}]上未找到分录[{}]", entityName, entryKey);
            return false;
        } catch (Exception e) {
            logger.error("检查字段存在性失败: entityName={}, entryKey={}", entityName, entryKey, e);
            // Metadata errors return false, the same as a missing field.
            return false;
        }
    }
    
    /**
     * 批量加载核心单分录的维度字段值
     * 
     * @param coreType      核心单据类型
     * @param entryKey      分录标识
     * @param coreEntryIds  分录ID列表
     * @param fieldNames    字段名列表
     * @param result        结果Map，key为分录ID，value为字段值Map
     */
    protected void batchLoadCoreEntryFieldValues(String coreType, String entryKey, Set<Long> coreEntryIds,
            LinkedHashSet<String> fieldNames, Map<Long, Map<String, Object>> result) {
        // Bills are selected by entry id, and every entry the load returns for each bill is
        // written to result. For example, entryKey billentry with fields billentry.a and
        // billentry.b gives the selector "id,billentry.id,billentry.a,billentry.b".
        try {
            // 构造字段名
            StringBuilder selector = new StringBuilder(200)
                    .append("id,").append(entryKey).append(".id");
            for (String f : fieldNames) {
                selector.append(",").append(f);
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    coreType,
                    selector.toString(),
                    new QFilter[]{ new QFilter(entryKey + ".id", "in", coreEntryIds) }
            );
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject entry : entries) {
                    // The cast requires the entry primary key to be a Long.
                    long entryId = (Long) entry.getPkValue();
                    Map<String, Object> fieldValues = new HashMap<>(fieldNames.size());
                    for (String fullName : fieldNames) {
                        // The text after the first dot is the entry property name; a name without
                        // a dot throws, and the catch below then ends the whole load.
                        String f = fullName.split("\\.")[1];
                        Object val = entry.get(f);
                        if (val instanceof DynamicObject) {
                            // 资料带有masterid时取其主资料的ID
                            DynamicObject valObj = (DynamicObject) val;
                            // A reference value is reduced to an id, and a masterid object is used
                            // in its place only when the referenced type declares that property
                            // and the value really is a DynamicObject.
                            if(valObj.getDataEntityType().getProperties().containsKey("masterid")){
                                Object masterObj = valObj.get("masterid");
                                if(null != masterObj && masterObj instanceof DynamicObject){
                                    valObj = (DynamicObject) masterObj;
                                }
                            }
                            val = valObj.getPkValue();
                        }
                        // Values that are not references are stored as they are.
                        fieldValues.put(fullName, val);
                    }
                    result.put(entryId, fieldValues);
                }
            }
        } catch (Exception e) {
            // Errors are logged only, and result keeps the entries added before the failure.
            logger.error("批量加载核心单分录维度字段值失败: coreType={}", coreType, e);
        }
    }
    
    /**
     * 获取分录字段值（处理 DynamicObject 类型）
     * 
     * @param entry      分录
     * @param fieldName  字段名
     * @return 字段值（ID）
     */
    protected Object getEntryFieldValue(DynamicObject entry, String fieldName) {
        try {
            // Uses the same entryKey.field convention and, like batchLoadCoreEntryFieldValues,
            // returns the masterid's primary key when the reference has one.
            fieldName = fieldName.split("\\.")[1];
            Object val = entry.get(fieldName);
            if (!(val instanceof DynamicObject)) {
                return val;
            }
            DynamicObject valObj = (DynamicObject) val;
            if (valObj.getDataEntityType().getProperties().containsKey("masterid")) {
                Object masterObj = valObj.get("masterid");
                if (masterObj instanceof DynamicObject) {
                    valObj = (DynamicObject) masterObj;
                }
            }
            return valObj.getPkValue();
        } catch (Exception e) {
            // Any failure, such as a name without a dot or an unknown property, gives null, which
            // findMismatchedDimensionField turns into 0L.
            return null;
        }
    }
    
    /**
     * 比较两个值是否相等
     */
    protected boolean isValueEqual(Object v1, Object v2) {
        // Values are compared by their string form, so Long 5, Integer 5 and "5" are equal, and
        // two nulls are equal through the reference check.
        if (v1 == v2) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }
        return Objects.equals(v1.toString(), v2.toString());
    }
    
    /**
     * 检查维度字段是否匹配，并返回不匹配的字段名
     * 
     * @param entry              当前分录
     * @param fieldNames         需要比较的字段名数组（如 bizpartner）
     * @param counterFieldNames  对方字段名数组（如 counterbizpartner）
     * @param counterFieldValues 对方字段值
     * @param fieldCount         字段数量
     * @return 不匹配字段名，匹配则返回 null
     */
    protected String findMismatchedDimensionField(DynamicObject entry, String[] fieldNames, String[] counterFieldNames, Map<String, Object> counterFieldValues, int fieldCount) {
        // Fields are paired by index up to fieldCount, so both arrays need at least that many
        // elements, and counter values are looked up by counter field name.
        for (int j = 0; j < fieldCount; j++) {
            String fieldName = fieldNames[j];
            Object curVal = getEntryFieldValue(entry, fieldName);
            if (curVal == null) {
                // Null on either side becomes 0L, so an empty field matches an empty or zero
                // counterpart: curVal null against counterVal 0L compares "0" with "0" and passes.
                curVal = 0L;
            }
            String counterFieldName = counterFieldNames[j];
            Object counterVal = counterFieldValues.get(counterFieldName);
            if (counterVal == null) {
                counterVal = 0L;
            }
            // Logs every comparison at info level.
            logger.info("fieldName={},curVal={} <=> counterFieldName={},counterVal={}", fieldName, curVal, counterFieldName, counterVal);
            if (!isValueEqual(curVal, counterVal)) {
                // Returns the first mismatching field in array order, named from this side rather
                // than the counter side.
                return fieldName;
            }
        }
        return null;
    }
}
