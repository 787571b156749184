/*
 * Checks settlement records of the current tenant against the copies held by another tenant,
 * reached through the settle-record list API. doCheck sends one query for a whole batch of ids,
 * loads the local rows for the same ids, and pairs each local row with the remote row whose
 * srcsettlerecordid equals the local id. A missing remote row, a differing bill status or a
 * differing written-off flag each puts one message into the caller's checkMap, keyed by the local
 * id. getSelector adds hadwrittenoff to the inherited field list so that the compared column is
 * loaded.
 */
package kd.fi.arapcommon.ct.service.check;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.DataECCheckParam;

/**
 * 结算记录跨租户数据一致性检查
 */
public class CtSettleRecordECCheckService extends AbstractCtDataECCheckService {
    private static Log logger = LogFactory.getLog(AbstractCtDataECCheckService.class);

    @Override
    protected String getQueryApiUrl() {
        return ApiUrlEnum.SETTLERECORDGETLIST.getValue();
    }

    @Override
    protected void doCheck(List<Long> batchIds, DataECCheckParam param, Map<Long, String> checkMap) {
        String apiUrl = getQueryApiUrl();
        Map<String, Object> queryParam = new HashMap<>(4);
        Map<String, Object> data = new HashMap<>(1);
        data.put("srcsettlerecordid", batchIds);
        // pageSize is set to the batch size and pageNo to 1, so every id in the batch is expected
        // back in a single page; for example, 200 ids give pageSize 200.
        queryParam.put("pageSize", batchIds.size());
        queryParam.put("pageNo", 1);
        queryParam.put("data", data);
        logger.info("doCheck-id-param:" + queryParam);
        List<Map<String, Object>> rowsList = getCtBillInfoList(param.getTenantId(), param.getAccountId().toString(), apiUrl, queryParam);
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(param.getBillEntity());
        try (DataSet billDataSet = getBillDataSet(batchIds, param.getBillEntity())) {
            while (billDataSet.hasNext()) {
                Row bill = billDataSet.next();
                String name = dt.getDisplayName().getLocaleValue();
                Long id = bill.getLong("id");

                // The remote rows are searched linearly for each local row, so the cost grows as
                // local rows times remote rows; if duplicates come back, only the first match is
                // used.
                Optional<Map<String, Object>> billJsonOptional = rowsList.stream().filter(row -> row.get("srcsettlerecordid").equals(id)).findFirst();
                if (billJsonOptional.isPresent()) {
                    Map<String, Object> billJsonObject = billJsonOptional.get();
                    // Bill status is compared only when billstatus is not in the param's skip
                    // list. A status mismatch records only that message, and the written-off
                    // comparison is not made for this id.
                    if ((!param.getNoNeedCheckPropList().contains("billstatus")) && (!bill.getString("billstatus").equals(billJsonObject.get("billstatus")))) {
                        checkMap.put(id, String.format(ResManager.loadKDString("%1$s（ID：%2$s）的“单据状态”与租户“%3$s”的“单据状态”不一致，请检查。", "CtSettleRecordECCheckService_0", "fi-arapcommon"), name, id, param.getTenantId()));
                    } else {
                        String checkMessage = compareBill(bill, billJsonObject, param, dt);
                        if (checkMessage != null) {
                            // A newline is appended only to field-level messages, not to the
                            // status or missing-record messages.
                            checkMap.put(id, checkMessage + "\n");
                        }
                    }
                } else {
                    // No remote row carries this id, so the record is reported as absent in the
                    // target tenant.
                    checkMap.put(id, String.format(ResManager.loadKDString("%1$s（ID：%2$s）在租户“%3$s”不存在，请检查。", "CtSettleRecordECCheckService_1", "fi-arapcommon"), name, id, param.getTenantId()));
                }
            }
        }
    }

    @Override
    protected String compareBill(DynamicObject bill, Map<String, Object> billJsonObject, String tenantId) {
        String name = bill.getDynamicObjectType().getDisplayName().getLocaleValue();
        String id = bill.getString("id");
        String checkMessage = null;
        // 是否已被红冲
        String hadwrittenoff = String.valueOf(bill.getBoolean("hadwrittenoff"));
        String hadwrittenoffJson = billJsonObject.get("hadwrittenoff").toString();
        if (!hadwrittenoff.equals(hadwrittenoffJson)) {
            checkMessage = String.format(ResManager.loadKDString("%1$s（ID：%2$s）的“已被红冲”与租户“%3$s”单据的“已被红冲”不一致，请检查。", "CtSettleRecordECCheckService_2", "fi-arapcommon"), name, id, tenantId);
        }
        // Returns null when the flags agree; doCheck treats null as no difference.
        return checkMessage;
    }

    @Override
    protected String compareBill(Row bill, Map<String, Object> billJsonObject, DataECCheckParam param,
                                 MainEntityType dt) {
        String name = dt.getDisplayName().getLocaleValue();
        String id = bill.getString("id");
        String checkMessage = null;
        // 是否已被红冲
        String hadwrittenoff = String.valueOf(bill.getBoolean("hadwrittenoff"));
        String hadwrittenoffJson = billJsonObject.get("hadwrittenoff").toString();
        if (!hadwrittenoff.equals(hadwrittenoffJson)) {
            checkMessage = String.format(ResManager.loadKDString("%1$s（ID：%2$s）的“已被红冲”与租户“%3$s”单据的“已被红冲”不一致，请检查。", "CtSettleRecordECCheckService_2", "fi-arapcommon"), name, id, param.getTenantId());
        }
        return checkMessage;
    }

    @Override
    protected List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Added so that the written-off flag read by compareBill is among the selected fields.
        selector.add("hadwrittenoff"); //用于判断是否被红冲
        return selector;
    }
}
