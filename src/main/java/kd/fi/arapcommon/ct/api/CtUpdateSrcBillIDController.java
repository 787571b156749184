/*
 * Serves an open-API POST that writes counterpart bill ids and entry ids into the entry rows of
 * bills of one entity. The JSON parameter is parsed, and the entity key is checked against a
 * whitelist before anything is read. The entry collection and target fields depend on the
 * plan-settle flag or the entity. Bills are loaded by the keys of the bill-id map, each entry row
 * gets its mapped ids, and all loaded bills are saved in one call. A success map is returned even
 * when nothing is written.
 */
package kd.fi.arapcommon.ct.api;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.ct.helper.CtEntityWhitelistValidator;
import kd.fi.arapcommon.ct.vo.writeback.CtUpdateSrcBillParam;
import kd.fi.arapcommon.util.JsonUtils;

@ApiController(value = "CtUpdateSrcBillIDController", desc = "跨租户反写单据id")
public class CtUpdateSrcBillIDController {

    private static final Log logger = LogFactory.getLog(CtUpdateSrcBillIDController.class);

    @ApiPostMapping(value = "/ctUpdateSrcBillID", desc = "跨租户反写单据id")
    public CustomApiResult<Map<String, String>> updateSrcBillID(@ApiParam(value = "updateParam",required = true) String updateParam) throws Exception {
        // Every later step reads the entity key, the two id maps and the plan-settle flag from
        // this parsed object.
        CtUpdateSrcBillParam queryParam = JsonUtils.jsonToObj(updateParam, CtUpdateSrcBillParam.class);

        String entity = queryParam.getEntityName();
        // A key outside the whitelist returns a failure result before any bill is loaded or saved.
        if (!CtEntityWhitelistValidator.validateEntityKey(entity)) {
            return CustomApiResult.fail(ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getErrorMsg());
        }
        Map<String, Map<Long, Long>> srcBillIdMap = queryParam.getSrcBillIdMap();
        boolean isPlanSettleMode = queryParam.isPlanSettleMode();
        // 按照对方单据id分别设置值
        if (srcBillIdMap.get("billIdMap") != null && srcBillIdMap.get("entryIdMap") != null) {
            Map<Long, Long> billIdMap = srcBillIdMap.get("billIdMap");
            Map<Long, Long> entryIdMap = srcBillIdMap.get("entryIdMap");
            // Keys of billIdMap are local bill ids and its values are counterpart bill ids, so
            // only bills named in that map are loaded.
            QFilter filter = new QFilter("id", QCP.in, billIdMap.keySet());
            String prefix;
            String srcSysBillIdField;
            String srcSysBillEntryIdField;
            // The plan-settle flag is tested first, so an ap_finapbill call in plan-settle mode
            // still writes to planentity and not to detailentry.
            if (isPlanSettleMode) {
                // 按计划结算时，分录为planentity
                prefix = "planentity";
                srcSysBillIdField = "p_srcsysbillid";
                srcSysBillEntryIdField = "p_srcsysbillentryid";
            } else if ("ap_finapbill".equals(entity)) {
                // 财务应付单，分录为detailentry
                prefix = "detailentry";
                srcSysBillIdField = "e_srcsysbillid";
                srcSysBillEntryIdField = "e_srcsysbillentryid";
            } else {
                prefix = "entry";
                srcSysBillIdField = "e_srcsysbillid";
                srcSysBillEntryIdField = "e_srcsysbillentryid";
            }
            // Insertion order is kept, giving a select list such as
            // "id,entry.id,entry.e_srcsysbillid,entry.e_srcsysbillentryid" for the default case.
            Set<String> fields = new LinkedHashSet<>();
            fields.add("id");
            fields.add(prefix + ".id");
            fields.add(prefix + "." + srcSysBillIdField);
            fields.add(prefix + "." + srcSysBillEntryIdField);
            logger.info("CtUpdateSrcBillIDController.updateSrcBillID filter is:{}, isPlanSettleMode:{}", filter, isPlanSettleMode);
            // Only the listed fields are loaded, so the later save works on these values only.
            DynamicObject[] queryResult = BusinessDataServiceHelper.load(entity, fields.stream().collect(Collectors.joining(",")), filter.toArray());
            for (DynamicObject dynamicObject : queryResult) {
                DynamicObjectCollection detailEntry = dynamicObject.getDynamicObjectCollection(prefix);
                Long billId = dynamicObject.getLong("id");
                for (DynamicObject entry: detailEntry) {
                    // The header id picks the counterpart bill id, and the entry's own key picks
                    // the counterpart entry id. For billIdMap {100→900} and entryIdMap {101→901},
                    // entry 101 of bill 100 gets 900 and 901. A key absent from a map writes null.
                    entry.set(srcSysBillIdField, billIdMap.get(billId));
                    entry.set(srcSysBillEntryIdField, entryIdMap.get(entry.getPkValue()));
                }
            }
            // All loaded bills are saved together after every entry row has been set.
            SaveServiceHelper.save(queryResult);
        }
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("result", "success");
        return CustomApiResult.success(resultMap);
    }

}
