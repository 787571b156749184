/*
 * Base validator whose own validate does nothing; its message methods let a BizExtendHelper hook
 * veto each message before it is recorded.
 */
package kd.fi.arapcommon.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.BizExtendHelper;

/**
 * 各应收应付单据校验器共用
 */
public class ArApCommonValidator extends AbstractValidator {


    @Override
    public void validate() {
        // do nothing
    }

    /**
     * 添加错误信息
     */
    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        // The message is added only when invokeBeforeAddError returns true; otherwise it is
        // dropped without notice.
        if (BizExtendHelper.invokeBeforeAddError(getClass(), content, getValidateContext(), dataEntity.getDataEntity())) {
            super.addErrorMessage(dataEntity, content);
        }
    }

    /**
     * 添加消息
     */
    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        if (BizExtendHelper.invokeBeforeAddError(getClass(), content, getValidateContext(), dataEntity.getDataEntity())) {
            super.addMessage(dataEntity, content);
        }
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content, String errorCode) {
        // errorCode goes only to the hook; the recorded message carries just the content.
        if (BizExtendHelper.invokeBeforeAddError(getClass(), content, errorCode, getValidateContext(), dataEntity.getDataEntity())) {
            super.addMessage(dataEntity, content);
        }
    }

}
