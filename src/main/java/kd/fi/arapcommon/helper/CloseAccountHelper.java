/*
 * Finds the bills that block a receivable or payable period close of an organisation. The bills
 * in transit are those the organisation's close-check items (ClosePeriodHelper) select: bills of
 * the item's entity and organisation whose period date lies between the organisation's current
 * date and the close date, both days included, and that meet the item's check condition. On the
 * receivable side, invoicing requests (sim_original_bill) issued in that range, invoiced but not
 * yet confirmed as receivables, block as well, under the same condition as the period-close
 * check SimOriginalBillOnPassageCheck. Each blocking entity gives one info map: entityKey, count,
 * billNos and message. bindFailedInfoToEntityEntry writes those infos into the close-account
 * record's entry rows.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.CheckItemDetailInfo;

/**
 * 关账帮助类
 */
public class CloseAccountHelper {

    private static final String SIM_ORIGINAL_BILL = "sim_original_bill";

    /**
     * 获取组织关账日期之前的所有在途单据信息
     */
    public static List<Map<String, Object>> getAllValidateInfos(boolean isAr, Long orgId, Date closeDate, Date currentDate) {
        Date beginDate = DateUtils.getDataFormat(currentDate, true);
        Date endDate = DateUtils.getDataFormat(closeDate, false);
        List<Map<String, Object>> infos = new ArrayList<>(8);
        for (CheckItemDetailInfo item : ClosePeriodHelper.getCheckItemList(isAr, orgId)) {
            if (StringUtils.isEmpty(item.getCheckCondition())) {
                continue;
            }
            String periodProp = item.getPeriodPropName();
            QFilter[] filters = {new QFilter("org", "=", orgId),
                    new QFilter(periodProp, ">=", beginDate),
                    new QFilter(periodProp, "<=", endDate),
                    QFilter.fromSerializedString(item.getCheckCondition())};
            addInfo(infos, item.getCheckBillId(), QueryServiceHelper.query(item.getCheckBillId(), "id,billno", filters, "billno"));
        }
        if (isAr) {
            QFilter[] filters = {new QFilter("orgid", "=", orgId),
                    new QFilter("issuetime", ">=", beginDate),
                    new QFilter("issuetime", "<=", endDate),
                    new QFilter("validstate", "=", "2"),
                    new QFilter("billsourcetype", "=", "A"),
                    new QFilter("unpushamount", "!=", BigDecimal.ZERO)};
            addInfo(infos, SIM_ORIGINAL_BILL, QueryServiceHelper.query(SIM_ORIGINAL_BILL, "id,billno", filters, "billno"));
        }
        return infos;
    }

    private static void addInfo(List<Map<String, Object>> infos, String entityKey, DynamicObjectCollection bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        List<String> billNos = bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toList());
        Map<String, Object> info = new HashMap<>(4);
        info.put("entityKey", entityKey);
        info.put("count", billNos.size());
        info.put("billNos", billNos);
        info.put("message", String.format(ResManager.loadKDString("%1$s存在%2$s张在途单据：%3$s。",
                "CloseAccountHelper_0", "fi-arapcommon"),
                EntityMetadataCache.getDataEntityType(entityKey).getDisplayName().getLocaleValue(), billNos.size(), String.join("、", billNos)));
        infos.add(info);
    }

    /**
     * 将在途单据信息绑定到关账记录的分录：每个单据实体一行
     */
    public static void bindFailedInfoToEntityEntry(DynamicObject closeAccountsInfo, List<Map<String, Object>> infos) {
        DynamicObjectCollection entries = closeAccountsInfo.getDynamicObjectCollection("entryentity");
        entries.clear();
        for (Map<String, Object> info : infos) {
            DynamicObject row = entries.addNew();
            row.set("billtype", info.get("entityKey"));
            row.set("count", info.get("count"));
            row.set("failedmessage", info.get("message"));
        }
    }
}
