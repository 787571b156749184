/*
 * Decides whether a bill satisfies a condition stored as CRCondition JSON, which holds a filter
 * condition and an optional Excel-style formula. isMatch turns the filter rows into a formula
 * script through FilterBuilder and evaluates it first; only if that passes does it evaluate the
 * formula, and both go through isFormulaMatch. isFormulaMatch reads each referenced field from the
 * bill header or from every row of one entry collection, runs the expression with all registered
 * BOS functions, and combines row results according to isAllRowMatch. getFormulaFieldsName
 * collects the variable names both parts reference. The entity type resolved in the constructor is
 * the shared metadata for every field lookup.
 */
package kd.fi.arapcommon.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 条件规则配置服务
 */
public class BOTPConditionService {
    private static final Log logger = LogFactory.getLog(BOTPConditionService.class);

    /**
     * Resolved once from the entity name; each field lookup uses it, and its name tells header
     * fields apart from entry fields.
     */
    private MainEntityType entityType = null;

    // 分录规则是子条件中所有行都匹配，还是其中一行匹配即可. false:其中一行匹配即可，true:所有行都匹配
    private boolean isAllRowMatch = true;

    /**
     * isAllRowMatch only affects conditions that reference an entry field; header-only conditions
     * produce a single result and ignore it.
     */
    public BOTPConditionService(String entityName, boolean isAllRowMatch) {
        this.entityType = EntityMetadataCache.getDataEntityType(entityName);
        this.isAllRowMatch = isAllRowMatch;
    }

    /**
     * 根据公式解析进行判定bill是否和规则匹配
     * @param bill 单据
     * @param conditionTag 条件表达式
     * @return 是否匹配
     */
    public boolean isMatch(DynamicObject bill, String conditionTag) {

        // A missing bill or an empty condition counts as a match, so an absent rule never blocks
        // the bill.
        if (ObjectUtils.isEmpty(bill) || ObjectUtils.isEmpty(conditionTag)) {
            return true;
        }
        boolean isFormMatch;
        boolean isExpressionMatch = true;
        CRCondition formula = SerializationUtils.fromJsonString(conditionTag, CRCondition.class);

        // 1、转化过滤器条件表达式
        FilterCondition condition = formula.getFilterCondition();
        // With no filter rows the filter part passes, and the formula part still decides the
        // result.
        if (condition == null || ObjectUtils.isEmpty(condition.getFilterRow())) {
            isFormMatch = true;
        } else {
            FilterBuilder filterBuilder = new FilterBuilder(this.entityType, condition);
            // Only the first script element is evaluated; its variables become the field names
            // read from the bill.
            String[] script = filterBuilder.buildFilterScript();
            BOSExpression formulaExpr = new BOSExpression(script[0]);
            isFormMatch = isFormulaMatch(bill, formulaExpr.getExpr(), formulaExpr.getVars());
        }
        // The filter part is checked first, and the formula part is skipped once it fails.
        if(!isFormMatch) {
            return false;
        }

        // 2、转化公式表达式
        String expression = formula.getExpression();

        if (ObjectUtils.isEmpty(expression)) {
            isExpressionMatch = true;
        } else {
            // Variable names from the formula text are the field keys used to read values; the set
            // drops repeated names.
            Set<String> expressionFields = new HashSet<>(8);
            Expr expressionExpr = FormulaEngine.parseFormula(expression);
            String[] variables = FormulaEngine.extractVariables(expression);
            expressionFields.addAll(Arrays.asList(variables));
            isExpressionMatch = isFormulaMatch(bill, expressionExpr, expressionFields);
        }

        return isExpressionMatch;
    }

    /** 获取公式条件所有涉及的字段
     */
    public Set<String> getFormulaFieldsName(String conditionTag) {
        // An empty tag yields an empty set.
        Set<String> selectors = new HashSet<>(64);
        if (ObjectUtils.isEmpty(conditionTag)) {
            return selectors;
        }
        CRCondition formula = SerializationUtils.fromJsonString(conditionTag, CRCondition.class);
        FilterCondition condition = formula.getFilterCondition();

        // The filter is built only so its script variables can be read; filter fields and formula
        // fields merge into one set, so duplicates collapse.
        if (condition != null && !ObjectUtils.isEmpty(condition.getFilterRow())) {
            FilterBuilder filterBuilder = new FilterBuilder(this.entityType, condition);
            filterBuilder.buildFilter();

            String[] script = filterBuilder.buildFilterScript();
            BOSExpression formulaExpr = new BOSExpression(script[0]);
            selectors.addAll(formulaExpr.getVars());
        }

        String expression = formula.getExpression();
        if (!ObjectUtils.isEmpty(expression)) {
            String[] variables = FormulaEngine.extractVariables(expression);
            selectors.addAll(Arrays.asList(variables));
        }
        return selectors;
    }

    /**
     * 执行 Excel 大公式 和 过滤语句所生成的小公式,根据小公式判定表头或表身是否匹配规则
     * 目前不支持单据同时包含更多级别的字段，不支持多级分录字段,故这里字段仅包括表头字段或单一分录字段
     * @param bill 单据
     * @param expr 公式语法树
     * @param fieldNames 小公式所包含的字段
     * @return 是否匹配
     */
    private boolean isFormulaMatch(DynamicObject bill, Expr expr, Set<String> fieldNames) {
        // Stays null when every recognised field belongs to the header, which selects the single
        // header evaluation below.
        String entryName = null;

        // 1、获取公式所关联的分录对象，没有则为表头字段
        for (String fieldName : fieldNames) {
            // Only the part before the first dot is used to find the property, e.g.
            // "customer.name" is looked up as "customer", while values are still read with the
            // full name.
            String[] sp = fieldName.split("\\.");
            IDataEntityProperty property = this.entityType.findProperty(sp[0]);
            // exception: 如果sp[0]没找到，则跳过
            if (property == null)
                continue;

            String parentName = property.getParent().getName();
            if (!parentName.equals(this.entityType.getName())) {
                // The first entry name met while iterating the set is kept, and rows of that entry
                // drive the evaluation.
                if (entryName == null)
                    entryName = parentName;
            }
        }
        FunctionTypes functionTypes = FunctionTypes.get();
        FunctionManage functionManage = FunctionManage.get(functionTypes);
        Map<String, BOSUDFunction> funcMap = functionManage.getFuncMap();
        // Every function known to FunctionManage is passed to the engine, so formulas can call any
        // registered BOS function.
        UDFunction[] functions = funcMap.values().toArray(new BOSUDFunction[0]);
        try {
            // 2、无分录对象，从bill头属性上取值公式语法树
            if (entryName == null) {
                Map<String, Object> formulaValueMap = new HashMap<>(8);
                for (String fieldName : fieldNames) {
                    String[] sp = fieldName.split("\\.");
                    IDataEntityProperty property = this.entityType.findProperty(sp[0]);
                    // exception: 如果sp[0]没找到，则跳过
                    if (property == null)
                        continue;

                    // Values are keyed by the full field name so they line up with the variable
                    // names in the expression.
                    formulaValueMap.put(fieldName, getFieldValue(property, bill, fieldName));
                }
                // 3、执行小公式语法树
                return (Boolean) FormulaEngine.execExcelFormula(expr, formulaValueMap, functions);
            } else {
                // 4、有分录对象，从分录行属性上取值公式语法树
                boolean isMatch = true;
                // With an empty entry collection the loop never runs and the result stays true.
                DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection(entryName);
                for (DynamicObject entryRow : entryCollection) {
                    Map<String, Object> formulaValueMap = new HashMap<>(8);
                    for (String fieldName : fieldNames) {
                        String[] sp = fieldName.split("\\.");
                        IDataEntityProperty property = this.entityType.findProperty(sp[0]);
                        // exception: 如果sp[0]没找到，则跳过
                        if (property == null)
                            continue;

                        String parentName = property.getParent().getName();
                        if (parentName.equals(this.entityType.getName())) {
                            // 表头先获取
                            formulaValueMap.put(fieldName, getFieldValue(property, bill, fieldName));
                        } else {
                            // 取分录上的值
                            formulaValueMap.put(fieldName, getFieldValue(property, entryRow, fieldName));
                        }
                    }
                    // Header values are re-read for every row so mixed header and entry formulas
                    // see both; a non-Boolean result fails the cast and is reported as a
                    // configuration error below.
                    boolean rowMatchResult = (Boolean) FormulaEngine.execExcelFormula(expr, formulaValueMap, functions);

                    // All-row mode ANDs the rows, e.g. true, false, true gives false; any-row mode
                    // stops at the first true row, and if none matches it returns the last row's
                    // false.
                    if (this.isAllRowMatch) {
                        isMatch = isMatch && rowMatchResult;
                    } else {
                        isMatch = rowMatchResult;

                        if (isMatch) {
                            break;
                        }
                    }
                }
                return isMatch;
            }
        } catch (Exception e) {
            // Any evaluation failure is logged and rethrown as a business exception carrying the
            // expression text and the cause message.
            logger.error(e);
            String msg = ResManager.loadKDString("条件表达式【%1$s】配置错误：【%2$s】",
                    "BOTPConditionService_0", "fi-arapcommon");
            throw new KDBizException(String.format(msg, expr.toString(), e.getMessage()));
        }
    }

    private Object getFieldValue(IDataEntityProperty property, DynamicObject dynamicObject, String fieldName) {
        // For multilingual text the locale value is read instead of the locale string object, so
        // the formula works with plain text.
        if (property instanceof MuliLangTextProp) {
            // 多语言文本类型需取值前加上 localeValue
            return dynamicObject.getLocaleString(fieldName).getLocaleValue();
        } else {
            return dynamicObject.get(fieldName);
        }
    }
}
