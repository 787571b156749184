/*
 * After a delete transaction on a cross-tenant tenant, runs the parent's handling and then
 * forwards the event through CtBotpHelper.invokeChildToMain. It also turns off the ischeckctbotplk
 * option when validators are added.
 */
package kd.fi.arapcommon.ct.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

public class CtApInvoiceDeleteOp extends CtApInvoiceOp {

    /**
     *  删除后，通知主租户
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 当前租户不为异构租户直接返回
        if (!CtBotpHelper.isCt()) {
            return;
        }
        // 检查异构死锁
        if(CtBotpHelper.checkDeadLock(this.getOption())) {
            return;
        }
        // The parent runs first, and only then is the event forwarded.
        super.endOperationTransaction(e);
        CtBotpHelper.invokeChildToMain(e, billEntityType);
    }


    /**
     *  跳过异构BOTP关联校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OperateOption option = this.getOption();
        // The parent's validators are added first, and then the option is set to "false".
        option.setVariableValue("ischeckctbotplk","false");
    }
}
