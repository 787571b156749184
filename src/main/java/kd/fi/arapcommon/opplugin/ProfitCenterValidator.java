/*
 * Checks bills whose organization has profit center enabled and builds a message for every entry
 * row lacking a profit center or a counter profit center; when there are any, it throws a
 * KDBizException holding them, one per line. The entity name comes from the first
 * bill and selects the bill model, the entry collection and the message text, so the array must be
 * non-empty and hold one entity type. Organization ids are collected once, the map is fetched from
 * ProfitCenterHelper in one call, and each bill is then looked up in it.
 */
package kd.fi.arapcommon.opplugin;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.ProfitCenterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 校验启用利润中心的单据分录利润中心、对方利润中心是否已录入
 */
public class ProfitCenterValidator {
    private static final Log logger = LogFactory.getLog(ProfitCenterValidator.class);

    public void validate(DynamicObject[] bills,boolean isAr) {
        String entityName = bills[0].getDataEntityType().getName();

        BillModel billModel = BillModelFactory.getModel(entityName);
        String orgIdFieldName = billModel.HEAD_ORG + ".id";
        // Bills with no organization, or an organization id of 0, are left out of the lookup and
        // skipped in the loop below.
        Set<Long> orgIds = Arrays.stream(bills)
                .filter(item -> item.get(billModel.HEAD_ORG) != null && item.getLong(orgIdFieldName) != 0)
                .map(item -> item.getLong(orgIdFieldName))
                .collect(Collectors.toSet());
        logger.info("entityName:{}, orgIds:{}", entityName, orgIds);
        Map<Long, Boolean> enableProfitCenterMap = ProfitCenterHelper.getEnableProfitCenterMap(orgIds);
        String entryName = getEntryNumber(entityName,billModel);
        StringBuilder messagesSb = new StringBuilder();
        for (DynamicObject bill : bills) {
            // seq is a 1-based row counter reset for each bill, so the third row of a bill gives
            // 3.
            int seq = 0;
            if (bill.get(billModel.HEAD_ORG) != null && bill.getLong(orgIdFieldName) != 0) {
                String billno = bill.getString(billModel.HEAD_BILLNO);
                Long orgId = bill.getLong(orgIdFieldName);
                // When the helper returns no map, no bill is checked.
                if (enableProfitCenterMap != null && enableProfitCenterMap.get(orgId)) {
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
                    for (DynamicObject row : entry) {
                        seq++;
                        // A bill whose second row lacks only the counter profit center yields one
                        // message with seq 2.
                        if (row.get("profitcenter") == null || row.get("cprofitcenter") == null) {
                            messagesSb.append(getMessage(entityName, billno, seq)).append("\n");
                        }
                    }

                }

            }

        }
        if (messagesSb.length() > 0) {
            throw new KDBizException(messagesSb.toString());
        }
    }
    /** 清算单取模型分录，其余单据按单据类型取明细分录 **/
    private String getEntryNumber(String entityNumber, BillModel billModel) {

        // Only ap_finapbill maps to detailentry; every other non-liquidation entity falls back to
        // entry.
        if ("ar_liquidation".equals(entityNumber) || "ap_liquidation".equals(entityNumber)) {
            return billModel.ENTRY;
        } else if ("ap_finapbill".equals(entityNumber)) {
            return "detailentry";
        } else {
            return "entry";
        }
    }

    /**
     * The liquidation message names only the bill number, while other bills also get the row
     * number.
     */
    private String getMessage(String entityNumber,String billNo,int seq) {
        if ("ar_liquidation".equals(entityNumber) || "ap_liquidation".equals(entityNumber)) {
            return ResManager.loadKDString("{0}：启用利润中心，利润中心、对方利润中心字段不允许为空，请检查源单和BOTP规则配置。", "ProfitCenterValidator_1", "fi-arapcommon", billNo);
        } else  {
            return ResManager.loadKDString("%1$s：启用利润中心，明细第%2$s行利润中心、对方利润中心字段为必录，请检查配置。", "ProfitCenterValidator_0", "fi-arapcommon", billNo,seq);
        }
    }

}
