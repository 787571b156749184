/* Example of what the receivables app supplies: a receivable bill validator built on ArApCommonValidator, so that
 * extension plug-ins may veto its messages: a negative amount is an error, a zero amount a message with a code. */
package kd.fi.ar.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.validator.ArApCommonValidator;

public class FinArAmountValidator extends ArApCommonValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity e : getDataEntities()) {
            int sign = e.getDataEntity().getBigDecimal("recamount").signum();
            if (sign < 0) {
                addErrorMessage(e, "应收金额不能为负数。");
            } else if (sign == 0) {
                addMessage(e, "应收金额为零。", "AR_ZERO_AMOUNT");
            }
        }
    }
}
