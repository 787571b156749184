/*
 * Lists the plan-entry field names that a bill's custom dimension maps to. It reads the dimension
 * id and the member-to-path mapping through the imported PayDimensionHelper (the one in
 * kd.bos.ext.fi.plugin.ArApConvert.helper, not the same-named class in this package) and cuts each
 * path down to its last segment.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.plugin.ArApConvert.helper.PayDimensionHelper;

/**
 * 自定义核算维度字段助手类
 * 根据核算维度获取计划分录上的维度字段
 */
public class PayDimensionFieldHelper {

    // 字段名称常量 - 计划字段
    private static final String P_PLAN_MATERIAL = "planmaterial";
    private static final String P_PLAN_EXPENSE_ITEM = "planexpenseitem";
    private static final String P_PLAN_PROJECT = "planproject";
    private static final String P_PLAN_WBS = "planwbs";

    // 默认隐藏的计划维度字段
    public static final List<String> DEFAULT_HIDDEN_PLAN_FIELDS = Arrays.asList(
        P_PLAN_MATERIAL,
        P_PLAN_EXPENSE_ITEM,
        P_PLAN_PROJECT,
        P_PLAN_WBS
    );

    /**
     * 获取计划分录上的维度字段
     * 使用 DimFieldMappingResult 中 planEntryMapping 的值（字段路径）提取字段名
     *
     * @param finBill 财务单据DynamicObject
     * @return 计划分录维度字段列表
     */
    public static List<String> getPlanEntryDimensionFields(DynamicObject finBill) {
        List<String> fields = new ArrayList<>();

        // 检查是否启用了核算维度（自定义核算维度开关）
        if (!PayDimensionHelper.hasPayDimension(finBill)) {
            // A bill without a dimension gets a new, modifiable empty list, never null.
            return fields;
        }

        // 调用 getDimFieldMapping() 获取 planEntryMapping
        Long payDimensionId = PayDimensionHelper.getPayDimensionId(finBill);
        String entityNumber = finBill.getDataEntityType().getName();
        PayDimensionHelper.DimFieldMappingResult mappingResult = PayDimensionHelper.getDimFieldMapping(entityNumber, payDimensionId);
        if (mappingResult != null && mappingResult.getPlanEntryMapping() != null) {
            Map<String, String> planEntryMapping = mappingResult.getPlanEntryMapping();
            // Only the field paths are used and the member codes are ignored; order follows the
            // returned map's iteration, and duplicate names are kept.
            for (String fieldPath : planEntryMapping.values()) {
                String fieldName = extractFieldName(fieldPath);
                if (fieldName != null && !fieldName.isEmpty()) {
                    fields.add(fieldName);
                }
            }
        }

        return fields;
    }

    /**
     * 从字段路径中提取最后的段名
     * 例如: "billhead.pdimension.materiel" -> "materiel"
     *      "entryentity.posidc" -> "posidc"
     *
     * 注意：不能用下划线 "_" 作为分隔符，因为目标字段名本身可能包含下划线，
     * 例如 "pdimension_materiel" 的原始路径为 "pdimension.pdimension_materiel"，
     * 若按 "_" 截取会错误返回 "materiel" 而非完整字段名 "pdimension_materiel"。
     */
    private static String extractFieldName(String fieldPath) {
        if (fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }
        // 取最后一个 "." 之后的部分（即 entryentity.xxx 或 billhead.xxx 中的 xxx）
        int dotIndex = fieldPath.lastIndexOf('.');
        // Edge cases: "posidc" has no dot and is returned as it is, and ".x" (dot at index 0) and
        // "a." (trailing dot) also come back unchanged rather than empty.
        if (dotIndex > 0 && dotIndex < fieldPath.length() - 1) {
            return fieldPath.substring(dotIndex + 1);
        }
        return fieldPath;
    }
}
