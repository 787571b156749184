/*
 * Checks, before a bill built in code is saved, that every decimal value on it fits the amount
 * columns it is stored in: decimal(23,10), so at most 13 digits before the point. Head fields and
 * the rows of every entry (nested ones too) are checked; a value out of range throws a
 * KDBizException naming the bill number and the field, so nothing is saved. Referenced base data
 * is not the bill's own data and is not checked.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 金额精度范围校验
 */
public class DecimalScopeValidator {

    /** 金额字段 decimal(23,10) 的整数位数 */
    public static final int MAX_INTEGER_DIGITS = 13;

    public void validate(DynamicObject bill) {
        validate(bill.getString("billno"), bill);
    }

    private void validate(String billno, DynamicObject row) {
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object v = row.get(property);
            if (v instanceof BigDecimal && ((BigDecimal) v).precision() - ((BigDecimal) v).scale() > MAX_INTEGER_DIGITS) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s：字段“%2$s”的值%3$s超出金额范围。",
                    "DecimalScopeValidator_0", "fi-arapcommon"), billno, property.getName(), ((BigDecimal) v).toPlainString()));
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) v) {
                    validate(billno, child);
                }
            }
        }
    }
}
