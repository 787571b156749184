/* Example of a customer's extension plug-in on the validator extension point (IAddErrorFilter): keeps validators from
 * adding messages to bills whose number starts with "EXT-", and drops messages coded AR_ZERO_AMOUNT. */
package kd.fi.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.sdk.fi.ap.extpoint.validator.IAddErrorFilter;

public class SkipErrorsOfMarkedBills implements IAddErrorFilter {

    @Override
    public Boolean isAddErrorMsg(Class<? extends AbstractValidator> validator, String content, ValidateContext context, DynamicObject bill) {
        return !bill.getString("billno").startsWith("EXT-");
    }

    @Override
    public Boolean isAddErrorMsg(Class<? extends AbstractValidator> validator, String content, String errorCode, ValidateContext context,
            DynamicObject bill) {
        return !"AR_ZERO_AMOUNT".equals(errorCode) && isAddErrorMsg(validator, content, context, bill);
    }

    @Override
    public Boolean isAddErrorMsg(Class<?> validator, String content, String errorCode, DynamicObject bill) {
        return !"AR_ZERO_AMOUNT".equals(errorCode) && !bill.getString("billno").startsWith("EXT-");
    }
}
