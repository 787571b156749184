/*
 * At the start of a receipt confirmation save transaction, passes the bills to invokeCTWriteOffApi
 * with RECEIVE_CONFIRM_BILL_WRITE_OFF. The call is skipped when isCt() is false. It mirrors the
 * write-off call of the receivable bill save, without link building or write-back.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;

/**
 * 收款确认保存增加集团协同调用
 */
public class CtRevSaveOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(CtRevSaveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();

		// Loads sourcebilltype and the other header fields for the write-off call.
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("billsrctype");
		fieldKeys.add("billno");
		fieldKeys.add("sourcebillno");
		fieldKeys.add("iswrittenoff");
		fieldKeys.add("org");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if (!CtBotpHelper.isCt()) {
			return;
		}
		// 调用核销，core里的集团协同逻辑
		DynamicObject[] entities = e.getDataEntities();
		logger.info("CtRevSaveOp.beginOperationTransaction invokeCTWriteOffApi start");
		// Called as the transaction begins, so it runs within the same transaction as the save
		// itself.
		CtHelper.invokeCTWriteOffApi(entities, ApiUrlEnum.RECEIVE_CONFIRM_BILL_WRITE_OFF);
		logger.info("CtRevSaveOp.beginOperationTransaction invokeCTWriteOffApi end");
	}
}
