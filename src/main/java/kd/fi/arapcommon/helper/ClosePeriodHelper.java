/*
 * Reads the close-check items (fcm_checkitem) of the receivable or payable app that an
 * organisation runs at period close: enabled, system-preset items created on the organisation or
 * on the root organisation. Each item names the bill entity it checks (checkbill), its serialized
 * check condition (checkcondition) and the bill's period date field (periodprop).
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.arapcommon.vo.CheckItemDetailInfo;

public class ClosePeriodHelper {

    /**
     * 获取组织生效的系统预设结账检查项
     */
    public static List<CheckItemDetailInfo> getCheckItemList(boolean isAr, long orgId) {
        QFilter filter = new QFilter("bizapp", "=", isAr ? "ar" : "ap")
                .and("enable", "=", "1")
                .and("ispreset", "=", Boolean.TRUE)
                .and("org", "in", new Long[]{orgId, OrgUnitServiceHelper.getRootOrgId()});
        List<CheckItemDetailInfo> items = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("fcm_checkitem", "checkbill,checkcondition,periodprop",
                filter.toArray(), "number")) {
            items.add(new CheckItemDetailInfo().setCheckBillId(row.getString("checkbill"))
                    .setCheckCondition(row.getString("checkcondition"))
                    .setPeriodPropName(row.getString("periodprop")));
        }
        return items;
    }
}
