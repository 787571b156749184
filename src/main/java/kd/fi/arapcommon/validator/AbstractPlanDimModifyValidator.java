/*
 * Blocks workflow-triggered changes to the split-dimension fields of entry rows on bills that
 * already carry an automatic split scheme. validate keeps only bills with a nonzero scheme whose
 * dimension list is not empty. It loads the stored versions of all of them in one query, then
 * checkOneBill matches each bill's entry rows to the stored rows by primary key. Subclasses supply
 * the entity, the entry key, the AR/AP flag used to look up scheme properties, the extra exclusion
 * flags and the error text. At most one error is added per bill.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

public abstract class AbstractPlanDimModifyValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(AbstractPlanDimModifyValidator.class);

    protected static final String KEY_SPLITSCHEME = "splitscheme";
    protected static final String KEY_IS_WRITTEN_OFF = "iswrittenoff";

    protected abstract String getEntityName();

    protected abstract String getMatEntryKey();

    protected abstract String buildErrorMsg(String displayName);

    protected abstract boolean isAr();

    protected Set<String> getExtraExcludeFields() {
        return Collections.emptySet();
    }

    /**
     * A bill is skipped when it is written off or any extra exclusion field is true; a field
     * missing from the bill type counts as false through safeGetBoolean.
     */
    protected boolean isExcludeBill(DynamicObject bill) {
        if (safeGetBoolean(bill, KEY_IS_WRITTEN_OFF)) {
            return true;
        }
        for (String field : getExtraExcludeFields()) {
            if (safeGetBoolean(bill, field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Declares every field the validator reads, so this set must stay in step with isExcludeBill
     * and the helper's scheme properties.
     */
    public Set<String> preparePropertys() {
        Set<String> props = new HashSet<>(64);
        props.add("id");
        props.add(KEY_SPLITSCHEME);
        props.add(KEY_IS_WRITTEN_OFF);
        props.addAll(getExtraExcludeFields());
        props.addAll(PlanSplitSchemeServiceHelper.getNeedProperties(isAr()));
        return props;
    }

    @Override
    public void validate() {
        // Outside a workflow run the validator adds no errors at all.
        if (!isWorkflow()) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        String matEntryKey = getMatEntryKey();
        Map<Long, ExtendedDataEntity> billExtMap = new HashMap<>(dataEntities.length);
        Map<Long, List<String>> billDimFieldsMap = new HashMap<>(dataEntities.length);
        Set<String> allDimFields = new HashSet<>(16);

        // 同一 schemeId 的维度字段在内存里缓存一份,避免每单都查 DB
        Map<Long, List<String>> schemeDimCache = new HashMap<>(8);

        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject bill = extData.getDataEntity();
            if (isExcludeBill(bill)) {
                continue;
            }
            DynamicObject scheme = bill.getDynamicObject(KEY_SPLITSCHEME);
            if (scheme == null || scheme.getLong("id") == 0L) {
                // 没有执行过自动拆分的单据
                continue;
            }
            long schemeId = scheme.getLong("id");
            // Bills that share a scheme id reuse the same list, so the helper is called once per
            // distinct scheme.
            List<String> dimFields = schemeDimCache.computeIfAbsent(schemeId,
                    k -> PlanSplitSchemeServiceHelper.getDimensionsBySchemeId(k, scheme.getDynamicObjectType()));
            if (dimFields == null || dimFields.isEmpty()) {
                // 自动拆分方案下没有开启维度字段
                continue;
            }
            long billId = bill.getLong("id");
            // Only bills that pass every filter reach these maps, which key the later comparison
            // by bill id.
            billExtMap.put(billId, extData);
            billDimFieldsMap.put(billId, dimFields);
            allDimFields.addAll(dimFields);
        }

        if (billExtMap.isEmpty()) {
            return;
        }

        // 一次性加载所有变更单的原始行
        Map<Long, DynamicObject> oldBillMap = loadOldBills(billExtMap.keySet(), matEntryKey, allDimFields);

        // 按分录行id比对变更前后的维度字段值
        for (Map.Entry<Long, ExtendedDataEntity> entry : billExtMap.entrySet()) {
            long billId = entry.getKey();
            DynamicObject oldBill = oldBillMap.get(billId);
            // If the stored bill cannot be found, the bill passes unchecked.
            if (oldBill == null) {
                // 加载不到旧单，无法比较
                continue;
            }
            checkOneBill(entry.getValue(), oldBill, matEntryKey, billDimFieldsMap.get(billId));
        }
    }

    private void checkOneBill(ExtendedDataEntity extData, DynamicObject oldBill,
                              String matEntryKey, List<String> dimFields) {
        DynamicObject newBill = extData.getDataEntity();
        DynamicObjectCollection newRows = newBill.getDynamicObjectCollection(matEntryKey);
        DynamicObjectCollection oldRows = oldBill.getDynamicObjectCollection(matEntryKey);
        // 旧单行扔 Map,后面比对完以后里面还剩的就是新单没保留的
        Map<Long, DynamicObject> oldRowMap = new HashMap<>(oldRows.size());
        for (DynamicObject oldRow : oldRows) {
            oldRowMap.put((Long) oldRow.getPkValue(), oldRow);
        }

        for (DynamicObject newRow : newRows) {
            Long pk = (Long) newRow.getPkValue();
            // A row without a primary key is treated as newly added; remove ensures each stored
            // row is matched at most once.
            DynamicObject oldRow = pk == null ? null : oldRowMap.remove(pk);
            if (oldRow != null) {
                // 旧新都有,逐维度比较值
                for (String field : dimFields) {
                    Object newVal = normalize(newRow, field);
                    Object oldVal = normalize(oldRow, field);
                    if (!isValueEqual(newVal, oldVal)) {
                        // Returning after the first error limits each bill to one message, which
                        // names the first differing field.
                        addErrorMessage(extData, buildErrorMsg(getFieldDisplayName(field)));
                        return;
                    }
                }
            } else {
                // 新增行,只要任一维度字段有值就不让保存
                String hitField = firstHasValueField(newRow, dimFields);
                if (hitField != null) {
                    addErrorMessage(extData, buildErrorMsg(getFieldDisplayName(hitField)));
                    return;
                }
            }
        }

        // oldRowMap 剩下的就是被删除的行：维度字段有值则不让保存
        for (DynamicObject oldRow : oldRowMap.values()) {
            String hitField = firstHasValueField(oldRow, dimFields);
            if (hitField != null) {
                addErrorMessage(extData, buildErrorMsg(getFieldDisplayName(hitField)));
                return;
            }
        }
    }

    protected Map<Long, DynamicObject> loadOldBills(Set<Long> billIds, String matEntryKey, Set<String> allDimFields) {
        Map<Long, DynamicObject> result = new HashMap<>(billIds.size());
        // For matEntryKey "entry" and dimension fields f1 and f2 this builds
        // "id,entry.id,entry.f1,entry.f2", so only the entry ids and dimension values are loaded.
        StringBuilder selector = new StringBuilder(256)
                .append("id,")
                .append(matEntryKey).append(".id");
        for (String field : allDimFields) {
            // 分录上的维度字段
            selector.append(',').append(matEntryKey).append('.').append(field);
        }
        try {
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    getEntityName(),
                    selector.toString(),
                    new QFilter[]{new QFilter("id", "in", billIds)});
            for (DynamicObject bill : bills) {
                result.put(bill.getLong("id"), bill);
            }
        } catch (Exception e) {
            logger.error("加载拆分维度旧值失败: entity={}", getEntityName(), e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * 是否由工作流触发的校验
     */
    protected boolean isWorkflow() {
        // Either the lower-case or the upper-case key marks a workflow run; the variable's value
        // is not inspected.
        Map<String, String> vars = getOption().getVariables();
        return vars.containsKey("WF") || vars.containsKey("wf");
    }

    private String firstHasValueField(DynamicObject row, List<String> dimFields) {
        for (String field : dimFields) {
            if (hasValue(normalize(row, field))) {
                return field;
            }
        }
        return null;
    }

    protected Object normalize(DynamicObject row, String field) {
        // A field absent from the row's type yields null, which hasValue treats as empty, so a
        // scheme field the entity lacks never raises an error.
        if (!row.getDataEntityType().getProperties().containsKey(field)) {
            return null;
        }
        Object val = row.get(field);
        // Reference fields are compared by their id rather than by the object.
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getLong("id");
        }
        return val;
    }

    /**
     * Null, a zero Long, Integer or BigDecimal, and a blank string count as empty; any other type,
     * Boolean false included, counts as having a value.
     */
    protected boolean hasValue(Object val) {
        if (val == null) {
            return false;
        }
        if (val instanceof Long) {
            return (Long) val != 0L;
        }
        if (val instanceof Integer) {
            return (Integer) val != 0;
        }
        if (val instanceof String) {
            return !((String) val).trim().isEmpty();
        }
        if (val instanceof BigDecimal) {
            return ((BigDecimal) val).compareTo(BigDecimal.ZERO) != 0;
        }
        return true;
    }

    /**
     * Two empty values are equal, e.g. null and 0L; otherwise the values are compared by string
     * form, so Long 5 and Integer 5 are equal.
     */
    protected boolean isValueEqual(Object v1, Object v2) {
        boolean empty1 = !hasValue(v1);
        boolean empty2 = !hasValue(v2);
        if (empty1 && empty2) {
            return true;
        }
        if (empty1 || empty2) {
            return false;
        }
        return Objects.equals(v1.toString(), v2.toString());
    }

    protected boolean safeGetBoolean(DynamicObject bill, String field) {
        if (bill.getDataEntityType().getProperties().containsKey(field)) {
            return bill.getBoolean(field);
        }
        return false;
    }

    /**
     * Falls back to the raw field name when the lookup fails or no localized display name exists,
     * so the error message always names the field somehow.
     */
    protected String getFieldDisplayName(String field) {
        try {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(getEntityName());
            IDataEntityProperty prop = type.findProperty(field);
            if (!(prop instanceof DynamicProperty)) {
                return field;
            }

            DynamicProperty jdProp = (DynamicProperty) prop;
            if (jdProp.getDisplayName() == null) {
                return field;
            }

            String displayName = jdProp.getDisplayName().getLocaleValue();
            if (displayName == null || displayName.isEmpty()) {
                return field;
            }
            return displayName;
        } catch (Exception e) {
            logger.warn("获取字段显示名失败: field={}", field);
            return field;
        }
    }
}
