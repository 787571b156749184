/*
 * Wraps a settle template for one RPA settle log: the wrapper settles through the template and
 * then ties the records each settlement saved to the log (settlelogentryid), as the liquidation
 * path does for the records its liquidation bills create.
 */
package kd.fi.arapcommon.service.rpascheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.SettleServiceProxy;

public class RPASettleServiceProxy {

	public Object getInstance(AbstractSettleTemplate target, DynamicObject settleLog) {
		return SettleServiceProxy.delegate(target, scheme -> linkRecords(scheme.getRecordPks(), settleLog, target.getSettleRelation()));
	}

	private static void linkRecords(List<Object> recordPks, DynamicObject settleLog, String settleRelation) {
		if (recordPks == null || recordPks.isEmpty()) {
			return;
		}
		boolean isAp = true;
		for (SettleRelationEnum relation : SettleRelationEnum.values()) {
			if (relation.getValue().equals(settleRelation)) {
				isAp = relation.isAp();
			}
		}
		DynamicObject[] records = BusinessDataServiceHelper.load(isAp ? "ap_settlerecord" : "ar_settlerecord", "id,settlelogentryid",
				new QFilter[] { new QFilter("id", "in", recordPks) });
		for (DynamicObject record : records) {
			record.set("settlelogentryid", settleLog.getPkValue());
		}
		SaveServiceHelper.update(records);
	}
}
