/* Stand-in for the ERP platform: the SDK, an extension point that may keep a validator from adding a message (false keeps it out). */
package kd.sdk.fi.ap.extpoint.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;

public interface IAddErrorFilter {
    Boolean isAddErrorMsg(Class<? extends AbstractValidator> validator, String content, ValidateContext context, DynamicObject dataEntity);
    Boolean isAddErrorMsg(Class<? extends AbstractValidator> validator, String content, String errorCode, ValidateContext context, DynamicObject dataEntity);
    Boolean isAddErrorMsg(Class<?> validator, String content, String errorCode, DynamicObject dataEntity);
}
