/*
 * How one amount rule of AbstractBillSubmitAmountValidator compares a source amount with the sum
 * of its target amounts on a bill; true means the amounts agree.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

@FunctionalInterface
public interface ValidateStrategy {

    boolean validate(DynamicObject bill, BigDecimal srcValue, BigDecimal tarValue);
}
