/*
 * Freeze service of the payable finance bill (ap_finapbill), whose payment plan rows (planentity)
 * carry their own freeze state. A whole-bill request sets the header and every plan row; an
 * entry-level request sets the listed plan rows and derives the header from all rows. Each bill,
 * or each changed plan row, gets one freeze log row carrying the request's reason and operation
 * type.
 */
package kd.fi.arapcommon.api.freeze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.FreezeParam;
import kd.fi.arapcommon.vo.FreezeLogVo;

public class FinApBillFreezeService extends AbstractBillFrezzeService {

	private static final String ENTITY = "ap_finapbill";

	@Override
	protected DynamicObject[] loadNeedFreezeBills(List<FreezeParam> params) {
		List<Long> billIds = new ArrayList<>(params.size());
		for (FreezeParam param : params) {
			billIds.add(param.getBillId());
		}
		return BusinessDataServiceHelper.load(ENTITY,
				"id,billno,org,asstacttype,asstact,freezestate,planentity.id,planentity.seq,planentity.e_freezestate",
				new QFilter[] { new QFilter("id", "in", billIds) });
	}

	@Override
	protected List<DynamicObject> upDataBillFreezeStatusAndbulidFreezeLogVo(List<FreezeParam> params, DynamicObject[] freezeBills,
			boolean freeze) {
		Map<Long, DynamicObject> billMap = new HashMap<>(freezeBills.length);
		for (DynamicObject bill : freezeBills) {
			billMap.put(bill.getLong("id"), bill);
		}
		String state = freeze ? "allfreeze" : "unfreeze";
		List<FreezeLogVo> logs = new ArrayList<>(params.size());
		for (FreezeParam param : params) {
			DynamicObject bill = billMap.get(param.getBillId());
			if (bill == null) {
				continue;
			}
			if (param.isEntryFreeze()) {
				for (DynamicObject row : bill.getDynamicObjectCollection(getEntryName())) {
					if (param.getEntryIds().contains(row.getLong("id"))) {
						row.set("e_freezestate", state);
						FreezeLogVo log = newLog(bill, param, state, "entry");
						log.setBillEntryId(String.valueOf(row.getLong("id")));
						log.setLineNo(row.getInt("seq"));
						logs.add(log);
					}
				}
				setBillFreezeStatus(bill, freeze);
			} else {
				bill.set("freezestate", state);
				for (DynamicObject row : bill.getDynamicObjectCollection(getEntryName())) {
					row.set("e_freezestate", state);
				}
				logs.add(newLog(bill, param, state, "bill"));
			}
		}
		return convertVoToDyn(logs);
	}

	private FreezeLogVo newLog(DynamicObject bill, FreezeParam param, String state, String opRange) {
		FreezeLogVo log = new FreezeLogVo();
		log.setBillType(ENTITY);
		log.setBillNo(bill.getString("billno"));
		log.setAsstactType(bill.getString("asstacttype"));
		DynamicObject asstact = bill.getDynamicObject("asstact");
		log.setAsstactId(asstact == null ? null : asstact.getLong("id"));
		DynamicObject org = bill.getDynamicObject("org");
		log.setOrg(org == null ? null : org.getLong("id"));
		log.setBillId(String.valueOf(bill.getLong("id")));
		log.setBusinessOp(state);
		log.setOpRange(opRange);
		log.setFreezeReason(param.getFreezeReason());
		log.setOpType(param.getOpType());
		return log;
	}

	@Override
	protected String getEntryName() {
		return "planentity";
	}
}
