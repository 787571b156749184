/*
 * Serves one POST endpoint that loads records of a business entity and returns them as plain
 * field-value maps. queryEntityData checks the parameters and resolves the entity's metadata. It
 * then gates the entity through isEntityAllowed, parses the filter and loads the rows with
 * permission and base-data control applied. The loaded DynamicObject array is flattened by
 * dynamicObjectToMap, which goes one level into entry collections only when the full object is
 * requested. Every failure path returns a fail CustomApiResult with an error code instead of
 * throwing.
 */
package kd.fi.arapcommon.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 通用实体数据查询API
 * <p>
 * 提供灵活的业务数据查询能力，支持指定返回字段、OQL条件过滤、排序、限制返回条数等。
 * 查询方式：用BusinessDataServiceHelper带权限加载数据，
 * 再转成Map返回给前端。
 * </p>
 */
@ApiController(value = "QueryEntityDataApi", desc = "通用实体数据查询API")
public class QueryEntityDataApiController {

    private static final Log logger = LogFactory.getLog(QueryEntityDataApiController.class);

    /** 默认返回记录数 */
    private static final int DEFAULT_TOP = 100;

    /** 最大返回记录数上限 */
    private static final int MAX_TOP = 500;

    /** 允许查询的应用ID */
    private static final Set<String> ALLOWED_APP_IDS = new HashSet<>(Arrays.asList("ar", "ap", "cas"));

    /** 基础数据实体白名单（appId不在范围内时额外允许的实体） */
    private static final Set<String> ENTITY_WHITELIST = new HashSet<>(Arrays.asList(
            "bd_material",
            "bd_materialcategory",
            "bd_supplier",
            "bd_customer",
            "bos_org",
            "bd_company",
            "bd_currency",
            "bd_exchangerate",
            "bd_accountbanks",
            "bd_bebank",
            "bd_department",
            "bd_operatorgroup",
            "bd_operator",
            "bd_project",
            "bd_settletype",
            "bd_paycondition",
            "bd_taxrate",
            "bd_country",
            "bos_user",
            "bd_accountview",
            "gl_accountentry",
            "im_purinbill",
            "pm_purorderbill"
    ));

    /**
     * 通用实体数据查询
     * <p>
     * 根据实体标识查询业务实体数据，支持指定返回字段、WHERE条件过滤、排序和返回条数限制。
     * 返回字段-值映射列表。
     * </p>
     *
     * @param entityKey      实体标识（必填），如 ap_finapbill
     * @param selectFields   返回字段（选填），逗号分隔，如 id,billno,org.name,amount
     *                        为空则默认只返回 id 字段
     * @param oqlFilter      OQL条件过滤（选填），如: billno = 'AP001' and amount > 1000
     * @param orderBy        排序字段（选填），如 creatdate desc
     * @param top            返回记录数（选填），默认100，最大500
     * @param loadFullObject 是否加载完整单据（选填），默认false
     *                        为true时转换结果包含分录字段
     * @param orgIdStr       使用组织ID（选填），用于基础资料控制
     * @return CustomApiResult包含 {entityKey, entityName, totalCount, rows: [字段-值映射列表]}
     */
    @ApiPostMapping("/queryEntityData")
    public CustomApiResult<@ApiResponseBody Map<String, Object>> queryEntityData(
            @ApiParam(value = "entityKey", required = true, example = "ap_finapbill") String entityKey,
            @ApiParam(value = "selectFields", required = false, example = "id,billno,org.name,amount") String selectFields,
            @ApiParam(value = "oqlFilter", required = false, example = "billno = 'AP001' and amount > 1000") String oqlFilter,
            @ApiParam(value = "orderBy", required = false, example = "creatdate desc") String orderBy,
            @ApiParam(value = "top", required = false, example = "10") Integer top,
            @ApiParam(value = "loadFullObject", required = false, example = "false") Boolean loadFullObject,
            @ApiParam(value = "orgIdStr", required = false, example = "1386898328377143296") String orgIdStr) {

        // Built up front but filled only on the success path; every error path returns a fresh
        // fail result instead.
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();

        // The outer try turns any exception from metadata lookup, filter parsing or loading into a
        // fail result, so callers always get a response body.
        try {
            // orgIdStr is parsed before entityKey is checked, so a malformed orgIdStr is reported
            // even when entityKey is missing. A null or blank string leaves orgId null, which
            // later skips the base-data control parameter.
            Long orgId = null;
            if (orgIdStr != null && !orgIdStr.trim().isEmpty()) {
                try {
                    orgId = Long.parseLong(orgIdStr.trim());
                } catch (NumberFormatException e) {
                    // Non-numeric input such as "12a", or a value beyond the long range, ends here
                    // as PARAM_ERROR rather than in the generic SYS_ERROR branch.
                    return CustomApiResult.fail("PARAM_ERROR",
                            ResManager.loadKDString("orgId格式错误，应为数字字符串", "QueryEntityDataApiController_4", "fi-arapcommon"));
                }
            }
            // -------------------1. 参数校验-------------------

            if (entityKey == null || entityKey.trim().isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR", ResManager.loadKDString("entityKey不能为空", "QueryEntityDataApiController_0", "fi-arapcommon"));
            }
            // The trimmed key is reused for the metadata lookup, the allow check, loading and the
            // response, so " ap_finapbill " and "ap_finapbill" behave the same.
            entityKey = entityKey.trim();

            // -------------------2. 检查实体是否存在且允许查询-------------------

            MainEntityType entityType;
            try {
                // Any exception from the metadata lookup is reported as ENTITY_NOT_FOUND; the
                // cause is only logged at warn level with its message.
                entityType = MetadataServiceHelper.getDataEntityType(entityKey);
            } catch (Exception e) {
                logger.warn("获取实体元数据失败: " + entityKey + ", " + e.getMessage());
                return CustomApiResult.fail("ENTITY_NOT_FOUND",
                        String.format(ResManager.loadKDString("实体不存在或元数据加载失败: %s", "QueryEntityDataApiController_3", "fi-arapcommon"), entityKey));
            }

            // The entity's own app id drives both the allow check and the app passed to the
            // permission-checked load below.
            String appId = entityType.getAppId();
            // Rejected before any filter parsing or data access, so disallowed entities never
            // reach the loader.
            if (!isEntityAllowed(entityKey, appId)) {
                return CustomApiResult.fail("ENTITY_NOT_ALLOWED",
                        String.format(ResManager.loadKDString("不支持查询该实体，仅允许查询应收应付出纳业务实体或白名单中的基础资料实体。当前实体: %1$s, appId: %2$s", "QueryEntityDataApiController_2", "fi-arapcommon"), entityKey, appId));
            }

            // -------------------3. 解析参数-------------------

            boolean isLoadFull = loadFullObject != null && loadFullObject;

            // Example: top null, 0 or -5 gives 100; top 20 gives 20; top 1000 is capped to 500.
            int limit = DEFAULT_TOP;
            if (top != null && top > 0) {
                limit = Math.min(top, MAX_TOP);
            }

            // 获取实体名称
            String entityName = "";
            // The display name is only decoration; a failure leaves entityName empty rather than
            // failing the request.
            try {
                entityName = entityType.getDisplayName().getLocaleValue();
            } catch (Exception e) {
                logger.warn("获取实体名称失败: " + entityKey + ", " + e.getMessage());
            }

            // 确定查询字段
            String selectors = (selectFields != null && !selectFields.trim().isEmpty())
                    ? selectFields.trim() : "id";

            // -------------------4. 构建OQL过滤条件-------------------

            QFilter[] filters = OqlFilterParser.parse(oqlFilter);

            // -------------------5. 执行查询-------------------

            logger.info("queryEntityData: entityKey={}, selectFields={}, oqlFilter={}, orderBy={}, top={}, loadFullObject={}",
                    entityKey, selectors, oqlFilter, orderBy, limit, isLoadFull);

            // 处理排序字段
            String orderByStr = null;
            // A blank orderBy stays null, so the loader receives no sort string instead of an
            // empty one.
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                orderByStr = orderBy.trim();
            }

            Map<String, Object> customParam = null;
            // Zero, negative and absent org ids all leave customParam null, so no use-organisation
            // restriction is passed.
            if (orgId != null && orgId > 0) {
                customParam = new HashMap<>(4);
                // Only a single organisation is ever passed, as a one-element list under the
                // bdCtrl_useOrgIds key.
                customParam.put("bdCtrl_useOrgIds", Collections.singletonList(orgId)); // 使用传入的orgId
            }

            // 带权限和基础资料控制加载
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.loadWithPermAndBdCtrl(entityKey, selectors, filters, orderByStr, 0, limit, appId, customParam);

            // -------------------6. 转换结果-------------------

            List<Map<String, Object>> rows;
            // With isLoadFull true each row also carries its entry collections; otherwise entry
            // properties are left out. Both branches produce one map per loaded object, in load
            // order.
            if (isLoadFull) {
                // 包含分录字段
                rows = dynamicObjectsToMaps(dynamicObjects);
            } else {
                // 不含分录字段
                rows = new ArrayList<>(dynamicObjects.length);
                for (DynamicObject obj : dynamicObjects) {
                    rows.add(dynamicObjectToMap(obj, false));
                }
            }

            // The response always has these four keys, even when no rows match, in which case rows
            // is an empty list and totalCount is 0.
            Map<String, Object> data = new HashMap<>(8);
            data.put("entityKey", entityKey);
            data.put("entityName", entityName);
            // totalCount is the number of rows returned by this call, at most limit, not the
            // number of matching records.
            data.put("totalCount", rows.size());
            data.put("rows", rows);

            // Success must be flagged explicitly; setting the data alone does not mark the result
            // as successful.
            result.setData(data);
            result.setStatus(true);
            return result;

        } catch (KDBizException e) {
            // Business exceptions surface their message verbatim as BIZ_ERROR and are logged
            // without a stack trace.
            logger.error("queryEntityData业务异常: " + e.getMessage());
            return CustomApiResult.fail("BIZ_ERROR", e.getMessage());
        } catch (Exception e) {
            // Anything else is logged with its stack trace and reported as SYS_ERROR with the
            // exception message inside the localised text.
            logger.error("queryEntityData系统异常: entityKey=" + entityKey, e);
            return CustomApiResult.fail("SYS_ERROR",
                    String.format(ResManager.loadKDString("查询异常: %s", "QueryEntityDataApiController_1", "fi-arapcommon"), e.getMessage()));
        }
    }

    /**
     * 将DynamicObject数组转换为Map列表（包含分录字段）
     */
    private static List<Map<String, Object>> dynamicObjectsToMaps(DynamicObject[] dynamicObjects) {
        // Each element is converted with includeEntry true, so top-level entries are expanded.
        List<Map<String, Object>> rows = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject obj : dynamicObjects) {
            rows.add(dynamicObjectToMap(obj, true));
        }
        return rows;
    }

    /**
     * 将DynamicObject转换为Map
     * <p>
     * 对于基础字段直接取值；对于基础资料字段取其 id、number 和 name；
     * 对于分录字段转为列表；对于其他复杂类型取 toString。
     * </p>
     *
     * @param obj          DynamicObject
     * @param includeEntry 是否包含分录字段
     * @return 字段-值映射
     */
    protected static Map<String, Object> dynamicObjectToMap(DynamicObject obj, boolean includeEntry) {
        // A null object yields a null map rather than an empty one.
        if (obj == null) {
            return null;
        }

        Map<String, Object> map = new HashMap<>();
        // The keys come from the properties of the loaded object's type, not directly from the
        // requested field list.
        DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();

        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            // A failure reading one property is caught per field, so that field is just absent
            // while the rest of the row is still converted.
            try {
                // Entry properties are handled before any value read; with includeEntry false they
                // are dropped entirely, not written as null.
                if (property instanceof EntryProp) {
                    // 分录字段 — 转为列表
                    if (includeEntry) {
                        DynamicObjectCollection entryColl = obj.getDynamicObjectCollection(fieldName);
                        List<Map<String, Object>> entryRows = new ArrayList<>(entryColl.size());
                        for (DynamicObject entryObj : entryColl) {
                            // Entry rows are converted with includeEntry false, so entries nested
                            // inside an entry are never expanded; the recursion stops after one
                            // level.
                            entryRows.add(dynamicObjectToMap(entryObj, false));
                        }
                        map.put(fieldName, entryRows);
                    }
                } else {
                    // Null values are kept as explicit null keys, so a present-but-empty field
                    // still appears in the map.
                    Object value = obj.get(fieldName);
                    if (value == null) {
                        map.put(fieldName, null);
                    } else if (value instanceof DynamicObject) {
                        // 基础资料引用 — 取id、number、name
                        DynamicObject refObj = (DynamicObject) value;
                        // A reference field becomes up to three keys; for a field customer this
                        // gives customer (the primary key as text), customer.number and
                        // customer.name.
                        Object pkValue = refObj.getPkValue();
                        map.put(fieldName, pkValue != null ? pkValue.toString() : null);

                        // 额外尝试取number/name
                        try {
                            // When getString throws here, as for a referenced type without this
                            // property, the catch just leaves the key out.
                            String number = refObj.getString("number");
                            map.put(fieldName + ".number", number);
                        } catch (Exception ignored) {
                            // 没有number字段
                        }
                        // Handled in its own try so a missing name does not discard an
                        // already-written number.
                        try {
                            String name = refObj.getString("name");
                            map.put(fieldName + ".name", name);
                        } catch (Exception ignored) {
                            // 没有name字段
                        }
                    } else if (value instanceof DynamicObjectCollection) {
                        // 基础资料列表字段
                        DynamicObjectCollection coll = (DynamicObjectCollection) value;
                        // Multi-valued base-data fields become a list of primary keys as text, in
                        // collection order, with no number or name.
                        List<String> ids = new ArrayList<>(coll.size());
                        for (DynamicObject item : coll) {
                            Object pk = item.getPkValue();
                            ids.add(pk != null ? pk.toString() : null);
                        }
                        map.put(fieldName, ids);
                    } else if (value instanceof Long) {
                        // 长整型用 toString 防止精度丢失
                        map.put(fieldName, value.toString());
                    } else if (value instanceof Number || value instanceof String || value instanceof Boolean || value instanceof Date) {
                        // Long is tested earlier because it is also a Number; moving that check
                        // below this one would send longs as raw numbers instead of strings.
                        map.put(fieldName, value);
                    } else {
                        // Values of any other type are sent as their toString text.
                        map.put(fieldName, value.toString());
                    }
                }
            } catch (Exception e) {
                // Logged at debug level only, so a field silently missing from the output leaves
                // no trace at default log levels.
                logger.debug("dynamicObjectToMap字段访问异常: " + fieldName + ", " + e.getMessage());
            }
        }

        return map;
    }

    /**
     * 检查实体是否允许查询
     * <p>
     * 判断逻辑：appId在白名单内（ar/ap/cas），或entityKey在额外白名单中
     * </p>
     *
     * @param entityKey 实体标识
     * @param appId     应用ID
     * @return true允许，false不允许
     */
    private static boolean isEntityAllowed(String entityKey, String appId) {
        // 1. 精确匹配白名单
        if (ENTITY_WHITELIST.contains(entityKey)) {
            // The whitelist is matched first by exact, case-sensitive key, so listed entities are
            // allowed whatever app they belong to.
            return true;
        }

        // 2. appId在允许范围内
        if (appId != null && ALLOWED_APP_IDS.contains(appId)) {
            // A null appId never matches here; such an entity passes only through the whitelist.
            return true;
        }

        // Entities in neither set are refused, which the caller reports as ENTITY_NOT_ALLOWED.
        return false;
    }
}
