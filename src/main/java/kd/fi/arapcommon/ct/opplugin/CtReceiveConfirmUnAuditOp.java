/*
 * Before a receipt confirmation unaudit opens its transaction, sends the bills to
 * invokeCTUnAuditApi for the ar_revcfmbill form with REV_WRITEOFFUNAUDIT. The call is skipped when
 * isCt() is false. The org tenant split and the ischeckctbotplk option come from
 * CtReceiveConfirmOp.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;

/**
 * 收款确认单反审核
 */
public class CtReceiveConfirmUnAuditOp extends CtReceiveConfirmOp {

	private static final Log logger = LogFactory.getLog(CtReceiveConfirmUnAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("billsrctype");
		fieldKeys.add("sourcebillno");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("iswrittenoff");
		fieldKeys.add("org");

		// 核销业务管理需要
		fieldKeys.add("entry.e_srcsysbillid");
		fieldKeys.add("iswrittenoff");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		// The parent step runs first, and the API call still comes before the bill's own
		// transaction starts.
		super.beforeExecuteOperationTransaction(e);

		if (!CtBotpHelper.isCt()) {
			return;
		}
		DynamicObject[] entities = e.getDataEntities();
		// 调用集团协同反审核接口
		logger.info("CtReceiveConfirmUnAuditOp.beforeExecuteOperationTransaction invokeCTUnAuditApi start");
		CtHelper.invokeCTUnAuditApi(entities, "ar_revcfmbill", ApiUrlEnum.REV_WRITEOFFUNAUDIT);
		logger.info("CtReceiveConfirmUnAuditOp.beforeExecuteOperationTransaction invokeCTUnAuditApi end");
	}

}
