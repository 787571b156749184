/*
 * Turns a stored condition (CRCondition JSON) into the text shown to the user: the condition's
 * own description when it has one, else its rows as "field operator value" joined by their
 * and/or logic, a field named by its caption on the entity when it has one, several values of a
 * row separated by commas. No condition gives an empty text.
 */
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.fi.arapcommon.util.StringUtils;

public class ConditionTranslateHelper {

    public static String translateConditionToText(String entityNumber, String conditionJson) {
        if (StringUtils.isEmpty(conditionJson)) {
            return "";
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        if (StringUtils.isNotEmpty(condition.getExprDesc())) {
            return condition.getExprDesc();
        }
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterCondition().getFilterRow();
        for (SimpleFilterRow row : rows) {
            if (text.length() > 0) {
                text.append("or".equalsIgnoreCase(row.getLogic()) ? " or " : " and ");
            }
            String values = row.getValue().stream().map(FilterValue::getValue).map(String::valueOf).collect(Collectors.joining(","));
            text.append(caption(entityNumber, row.getFieldName())).append(' ').append(row.getCompareType()).append(' ').append(values);
        }
        return text.toString();
    }

    private static String caption(String entityNumber, String field) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(field);
        LocaleString name = property == null ? null : property.getDisplayName();
        return name == null || StringUtils.isEmpty(name.getLocaleValue()) ? field : name.getLocaleValue();
    }
}
