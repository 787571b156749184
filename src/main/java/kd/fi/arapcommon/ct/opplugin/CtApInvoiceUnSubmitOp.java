package kd.fi.arapcommon.ct.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * Keeps all CtApInvoiceOp behavior and only sets the ischeckctbotplk option to "false" after the
 * parent's validators are added.
 */
public class CtApInvoiceUnSubmitOp extends CtApInvoiceOp {
    /**
     *  跳过异构BOTP关联校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OperateOption option = this.getOption();
        option.setVariableValue("ischeckctbotplk","false");
    }
}
