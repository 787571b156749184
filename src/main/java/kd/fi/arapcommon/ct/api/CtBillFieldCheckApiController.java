/*
 * Returns selected entry-level field values of bills in an allow-listed entity so that another
 * tenant can compare bills. The JSON parameter is parsed into CtBillFieldCheckEntity, and
 * CtEntityWhitelistValidator checks its entity key. A single QueryServiceHelper query is then
 * built from the entry field name, the required fields and optional bill and entry id filters.
 * Each returned row is wrapped in a CtBillFieldCheckApiResultRow together with the required field
 * set.
 */
package kd.fi.arapcommon.ct.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtEntityWhitelistValidator;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckApiResultRow;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckEntity;
import kd.fi.arapcommon.util.JsonUtils;

@ApiController(value = "CtBillFieldCheckApiController", desc = "跨租户单据查询（可以指定查询字段，用于跨租户单据比对）")
public class CtBillFieldCheckApiController {
    private static final Log logger = LogFactory.getLog(CtBillFieldCheckApiController.class);

    @ApiPostMapping(value = "/ctBillFieldCheck", desc = "跨租户单据查询（可以指定查询字段，用于跨租户单据比对）")
    public CustomApiResult<List<CtBillFieldCheckApiResultRow>> ctBillFieldCheck(
        @ApiParam(value = "ctBillFieldCheckParam", required = true) String ctBillFieldCheckParam) {
        logger.info("ctBillFieldCheckParam is:{}", ctBillFieldCheckParam);
        CtBillFieldCheckEntity ctBillFieldCheckEntity = JsonUtils.jsonToObj(ctBillFieldCheckParam,
            CtBillFieldCheckEntity.class);

        String entity = ctBillFieldCheckEntity.getEntity();
        // A key that fails validation ends the call with the CT_ENTITYKEY_WHITELIST_DENIED code
        // and its localized text before any query is built.
        if (!CtEntityWhitelistValidator.validateEntityKey(entity)) {
            return CustomApiResult.fail(ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_ENTITYKEY_WHITELIST_DENIED.getErrorMsg());
        }
        String entryFieldName = ctBillFieldCheckEntity.getEntryFieldName();
        Set<String> requiredFields = ctBillFieldCheckEntity.getRequiredFields();
        // The LinkedHashSet keeps id and entry_id first, and the required fields follow from an
        // unordered set. For entryFieldName entry and required fields {amount}, the select list
        // becomes "id,entry.id as entry_id,entry.amount as amount", which aliases each entry field
        // to its bare name.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.add(entryFieldName + ".id as entry_id");
        fields.addAll(requiredFields.stream().map(field -> entryFieldName + "." + field + " as " + field)
            .collect(Collectors.toSet()));
        List<QFilter> filters = new ArrayList<>();
        // Each id filter is added only when its list is non-empty; if both lists are empty, the
        // query runs with an empty filter array.
        if (!ObjectUtils.isEmpty(ctBillFieldCheckEntity.getBillIds())) {
            filters.add(new QFilter("id", "in", ctBillFieldCheckEntity.getBillIds()));
        }
        if (!ObjectUtils.isEmpty(ctBillFieldCheckEntity.getEntryIds())) {
            filters.add(new QFilter(entryFieldName + ".id", "in", ctBillFieldCheckEntity.getEntryIds()));
        }
        DynamicObjectCollection queryResult = QueryServiceHelper.query(entity,
            fields.stream().collect(Collectors.joining(",")), filters.stream().toArray(QFilter[]::new));
        List<CtBillFieldCheckApiResultRow> resultRows = queryResult.stream().map(dynamicObject -> {
            CtBillFieldCheckApiResultRow row = new CtBillFieldCheckApiResultRow(dynamicObject, requiredFields);
            return row;
        }).collect(Collectors.toList());
        return CustomApiResult.success(resultRows);
    }
}
