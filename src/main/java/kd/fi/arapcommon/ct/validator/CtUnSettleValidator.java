/*
 * Stops unsettling of settle records when CtBotpHelper.isCt() is true, unless the
 * "ct_unsettle_allowed" config is true. Each record is checked on its own and can collect up to
 * two messages. One message is for written-off records while write-off validation is on. The other
 * is for records that carry a "srcsettlerecordid" when the operation was not flagged as coming
 * from the API.
 */
package kd.fi.arapcommon.ct.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 反结算时-集团租户发起的红冲结算记录不允许反结算
 * Package kd.fi.arapcommon.ct.validator
 */
public class CtUnSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!CtBotpHelper.isCt()) {
            return;
        }
        boolean enable = StdConfig.getBooleanValue("ct_unsettle_allowed");
        if(enable){
            return;
        }
        // Only the exact string "false" turns this check off; any other value keeps it on.
        boolean validateSettleWriteOff = !"false".equals(StdConfig.get("validateSettleWriteoff"));
        //默认开启
        ExtendedDataEntity[] dataEntities = getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject settleRecord = dataEntity.getDataEntity();

            if(settleRecord.getBoolean("iswrittenoff") && validateSettleWriteOff){
                //是红冲结算单不允许反结算
                this.addMessage(dataEntity, ResManager.loadKDString(
                        "\u7ea2\u51b2\u751f\u6210\u7684\u7ed3\u7b97\u8bb0\u5f55\u4e0d\u5141\u8bb8\u53cd\u7ed3\u7b97\u3002",
                        "CtSettleRecordUnSettleOp_0", "fi-arapcommon", new Object[0]));
            }

            // With no operation option, or no "isfromapi" variable (default "false"), the call
            // counts as not from the API.
            boolean isFromApi = this.getOption() != null && "true".equals(this.getOption().getVariableValue("isfromapi", "false"));
            // The two checks are independent, so a written-off record that also has a source
            // settle record id gets both messages.
            if (EmptyUtils.isNotEmpty(settleRecord.get("srcsettlerecordid")) && !isFromApi) {
                //源结算单是从另一个租户协同生成的，直接反结算，则需要通过协同API去反结算
                this.addMessage(dataEntity, ResManager.loadKDString(
                        "\u8de8\u79df\u6237\u534f\u540c\u751f\u6210\u7684\u7ed3\u7b97\u8bb0\u5f55\u4e0d\u5141\u8bb8\u53cd\u7ed3\u7b97\u3002",
                        "CtSettleRecordUnSettleOp_1", "fi-arapcommon", new Object[0]));
            }
        }
    }
}
