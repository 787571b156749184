/*
 * After a receipt confirmation delete commits, runs the inherited end-of-transaction step and then
 * invokeChildToMain with the bill entity type. Both are skipped when isCt() is false or
 * checkDeadLock on the operation option returns true.
 */
package kd.fi.arapcommon.ct.opplugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

/**
 * 收款确认单删除
 */
public class CtReceiveConfirmDeleteOp extends CtReceiveConfirmOp {
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		if (!CtBotpHelper.isCt()) {
			return;
		}
		if (CtBotpHelper.checkDeadLock(getOption())) {
			return;
		}
		super.endOperationTransaction(e);
		CtBotpHelper.invokeChildToMain(e, billEntityType);
	}

}
