/*
 * Returns automatic settlement records from a whitelisted settle-record entity to a cross-tenant
 * caller. The JSON string selectParam is parsed into CtGetSettleRecordParam. Only records with
 * autosettletype "1" and billstatus "B" or "C" are read, narrowed by an optional settle-date range
 * and by main bill numbers. Each queried row, with its header amounts and the bill number and
 * amounts of its entry, is flattened into a map keyed by the selected field names and aliases.
 */
package kd.fi.arapcommon.ct.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtEntityWhitelistValidator;
import kd.fi.arapcommon.ct.vo.check.CtGetSettleRecordParam;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 跨租户结算记录查询
 *
 */
@ApiController(value = "CtGetAutoSettleRecordApiController", desc = "跨租户结算记录查询")
public class CtGetAutoSettleRecordApiController {

    private static final Log logger = LogFactory.getLog(CtGetAutoSettleRecordApiController.class);

    /**
     * Returns the list of row maps. A date that does not parse leaves the method through its
     * throws clause instead of a failure result.
     */
    @ApiPostMapping(value = "/ap_settlerecord/getCTAutoSettleRecord", desc = "跨租户结算记录查询")
    public CustomApiResult<List<Map<String, Object>>> getSettleRecord(@ApiParam(value = "selectParam",required = false) String selectParam) throws Exception {
        logger.info("CtGetAutoSettleRecordApiController.CtGetSettleRecordParam is:{}", selectParam);
        CtGetSettleRecordParam queryParam = JsonUtils.jsonToObj(selectParam, CtGetSettleRecordParam.class);
        // A missing or unparseable parameter is thrown as an exception, not returned as a failure
        // result.
        if (queryParam == null) {
            throw new IllegalArgumentException("selectParam is required.");
        }
        String entity = queryParam.getEntityName();
        if (!CtEntityWhitelistValidator.validateSettleRecordEntity(entity)) {
            // The entity name from the JSON is used directly as the query entity, so it is checked
            // before any query.
            return CustomApiResult.fail(ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getErrorMsg());
        }
        QFilter filter = new QFilter("autosettletype", "=", "1");
        filter.and("billstatus", "in", new String[]{"B", "C"});
        // Dates must be in yyyy-MM-dd form. Each bound is optional and inclusive, and a null bound
        // leaves that side open.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (queryParam.getBeginDate() != null) {
            filter.and("settledate", ">=", sdf.parse(queryParam.getBeginDate()));
        }
        if (queryParam.getEndDate() != null) {
            filter.and("settledate", "<=", sdf.parse(queryParam.getEndDate()));
        }

        Set<String> billNo = queryParam.getMainBillNo();
        // An empty set adds no bill number condition, so records of every main bill in the date
        // range are returned.
        if (!billNo.isEmpty()) {
            filter.and("billno", "in", billNo);
        }

        // LinkedHashSet keeps the select list in insertion order. The entry fields get aliases,
        // and those aliases are the names read back in the loop below.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.add("billno");
        fields.add("totalsettleamt");
        fields.add("localtotalsettleamt");
        fields.add("entry.billnum asstBillNum");
        fields.add("entry.settleamt asstSettleAmt");
        fields.add("entry.localsettleamt asstSettleAmtLocal");

        List<Map<String, Object>> resultRows = new ArrayList<>();
        logger.info("CtGetAutoSettleRecordApiController.getSettleRecord filter is:{}", filter);

        // Joins the fields into one comma-separated select string for the query.
        DynamicObjectCollection queryResult = QueryServiceHelper.query(entity, fields.stream().collect(Collectors.joining(",")), filter.toArray());
        for(DynamicObject dynamicObject : queryResult){
            Map<String, Object> settleRecord = new HashMap<>();
            // The id is returned as a String, while the amounts stay BigDecimal.
            settleRecord.put("id", dynamicObject.getString("id"));
            settleRecord.put("billno", dynamicObject.getString("billno"));
            settleRecord.put("totalsettleamt", dynamicObject.getBigDecimal("totalsettleamt"));
            settleRecord.put("localtotalsettleamt", dynamicObject.getBigDecimal("localtotalsettleamt"));
            settleRecord.put("asstBillNum", dynamicObject.getString("asstBillNum"));
            settleRecord.put("asstSettleAmt", dynamicObject.getBigDecimal("asstSettleAmt"));
            settleRecord.put("asstSettleAmtLocal", dynamicObject.getBigDecimal("asstSettleAmtLocal"));
            resultRows.add(settleRecord);
        }

        return CustomApiResult.success(resultRows);
    }
}
