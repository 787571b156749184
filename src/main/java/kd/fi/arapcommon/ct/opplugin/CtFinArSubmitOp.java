/*
 * After submit commits, picks the receivable bills that did not arrive through collaboration and
 * passes them to CtBotpHelper.ctSyncToCenter for the ar_finarbill form. Nothing happens when
 * isCt() is false or isGroupTenant() is true. CtSrcBusBillECValidator is registered for the
 * submit.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.validator.CtSrcBusBillECValidator;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 应收单提交增加集团协同调用
 */
public class CtFinArSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CtSrcBusBillECValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("billsrctype");
		fieldKeys.add("isperiod");
		fieldKeys.add("istransfer");
		fieldKeys.add("billtype");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] entities = e.getDataEntities();
		if (!CtBotpHelper.isCt()) {
			return;
		}
		if (CtBotpHelper.isGroupTenant()) {
			return;
		}
		// 非协同来源的单据，按参数或期初标识同步到中心
		boolean needCtSync = "true".equals(StdConfig.get("need_ct_sync"));
		List<DynamicObject> needCtSync2Centerbills = new ArrayList<>(entities.length);
		for (DynamicObject bill : entities) {
			String billsrctype = bill.getString("billsrctype");
			boolean isPeriod = bill.getBoolean("isperiod");
			if (!"21".equals(billsrctype) && (needCtSync || isPeriod)) {
				needCtSync2Centerbills.add(bill);
			}
		}
		CtBotpHelper.ctSyncToCenter(needCtSync2Centerbills, "ar_finarbill");
	}

}
