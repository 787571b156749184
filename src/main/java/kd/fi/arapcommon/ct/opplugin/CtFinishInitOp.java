/*
 * After finishing initialization commits on the group tenant, posts a notice to each collaborating
 * tenant. Bills are grouped by tenant through getCtsyTenantByBills. Each tenant receives one
 * FINISANTFINSHINIT call carrying the org numbers of its bills, isFinish "1" and the entity name
 * of the first bill. It runs only when isCt(), isGroupTenant() and checkGrayLicense() all return
 * true. It stops without posting when getCtGroupsyTenant() returns null.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.ct.validator.CtApAntFinishInitValidator;
import kd.fi.arapcommon.ct.validator.CtTerminateInitializationValidator;

/**
 * 结束初始化后通知各协同租户
 */
public class CtFinishInitOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(CtFinishInitOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CtApAntFinishInitValidator());
		e.addValidator(new CtTerminateInitializationValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// org is loaded so that org.number can be read when each tenant's org list is built.
		fieldKeys.add("org");
		fieldKeys.add("isfinishinit");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		if (!CtBotpHelper.isCt()) {
			return;
		}
		if (!CtBotpHelper.isGroupTenant()) {
			return;
		}
		// 灰度
		if (!CtHelper.checkGrayLicense()) {
			return;
		}
		DynamicObject[] inits = e.getDataEntities();
		List<DynamicObject> needRemoteBills = new ArrayList<>(10);
		for (DynamicObject init : inits) {
			needRemoteBills.add(init);
		}
		logger.info("needRemoteBills is" + needRemoteBills);
		// The list holds every entity of the operation, so this check also guards the inits[0]
		// read below.
		if (needRemoteBills.size() > 0) {
			// 找出单据对应的中心
			List<TenantParam> TenantParamList = CtBotpHelper.getCtsyTenantByBills(needRemoteBills);
			// The entity name comes from the first bill and is sent to every tenant, so one name
			// covers all bills of the operation.
			String billForm = inits[0].getDynamicObjectType().getName();
			CtsyTenant mainTenant = CtBotpHelper.getCtGroupsyTenant();
			if (mainTenant == null) {
				return;
			}
			logger.info("mainTenant is not null");
			for (TenantParam tenantParam : TenantParamList) {
				CtsyTenant tenant = tenantParam.getTenant();
				// For example, a tenant whose bills belong to orgs numbered 01 and 02 gets orgs
				// [01, 02]. Repeated numbers are kept.
				List<String> orgNumbers = tenantParam.getBills().stream()
						.map(t -> t.getString("org.number"))
						.collect(Collectors.toList());
				Map<String, Object> param = new HashMap<>(8);
				param.put("orgs", orgNumbers);
				param.put("isFinish", "1");
				param.put("entity", billForm);
				logger.info("FinisAntFinshInit request param is" + param);
				CtBotpHelper.doPostWebApi(tenant, ApiUrlEnum.FINISANTFINSHINIT.getValue(),
						param);
			}
		}
	}
}
