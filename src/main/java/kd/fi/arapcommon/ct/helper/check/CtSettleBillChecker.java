/*
 * Checks settlement bills of one entity against their source tenant, limited to the entry ids
 * passed in. The current-tenant query adds the head org, the trading-partner number and each
 * entry's source bill and entry ids, and it is narrowed by CtHelper.CROSS_TENANT_FILTER. The group
 * invoker sends the source entry ids as JSON. Result rows are paired with local rows by comparing
 * the source entry id as text. Every row that differs becomes a localized message naming the
 * partner, the bill number, the entry sequence and the fields that differ.
 */
package kd.fi.arapcommon.ct.helper.check;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.ct.helper.CtApiInvoker;
import kd.fi.arapcommon.ct.helper.CtApiInvokerFromGroup;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckApiResultRow;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckEntity;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 结算对应单据异构跨租户字段校验器
 */

public class CtSettleBillChecker extends CtEntryIdsFieldChecker {

    /**
     * The head-org field path, used as a query field and as the invoker's org field.
     */
    private String settleOrgField;

    /**
     * The dotted ".number" path makes the query return the partner's code, which getErrorMessage
     * reads under the same key.
     */
    private String asstactField;

    private static Log logger = LogFactory.getLog(CtSettleBillChecker.class);

    public CtSettleBillChecker(String entityNumber, Set<Long> checkedEntryIds) {
        super(entityNumber, checkedEntryIds);
        this.settleOrgField = this.billModel.HEAD_ORG;

        this.asstactField = this.billModel.HEAD_ASSTACT + ".number";
    }

    @Override
    protected String getErrorMessage(DynamicObject currentTenantBillRow, String errorFieldNames) {
        String errorMessage = String.format(
                ResManager
                        .loadKDString("往来户编码：%1$s，单据%2$s明细分录中的第%3$s行的%4$s与源租户不一致，结算失败。",
                                "CtHelper_checkFields", "fi-arapcommon", new Object[0]),
                currentTenantBillRow.getString(this.asstactField),
                currentTenantBillRow.getString("billno"),
                currentTenantBillRow.getInt("entry_seq"),
                errorFieldNames
        );
        return errorMessage;
    }

    @Override
    protected CtApiInvoker getInvoker(ApiUrlEnum apiUrlEnum, DynamicObjectCollection billsOfCurrentTenant) {
        CtApiInvokerFromGroup ctApiInvokerFromGroup = new CtApiInvokerFromGroup(billsOfCurrentTenant, apiUrlEnum, settleOrgField) {

            @Override
            public Map<String, Object> convertDataListToInvokeParam(List<DynamicObject> batchEntities) {
                // Same conversion as the prepaid checker: each row's source entry id goes into the
                // request, so batch rows must carry the aliased e_srcsysbillentryid.
                List<Long> entryIdList = batchEntities.stream().map(bill -> bill.getLong("e_srcsysbillentryid")).collect(Collectors.toList());

                Map<String, Object> paramterMap = new HashMap<>();
                CtBillFieldCheckEntity ctBillFieldCheckEntity = getCtBillFieldCheckEntity(entryIdList);
                paramterMap.put("ctBillFieldCheckParam", JsonUtils.objToJson(ctBillFieldCheckEntity));
                return paramterMap;
            }
        };

        return ctApiInvokerFromGroup;
    }

    @Override
    protected Set<String> getExtraFields() {
        // The org and partner paths are selected so the invoker and getErrorMessage can read them
        // from each row. The aliases flatten the entry-level source ids.
        return Sets.newHashSet(
                this.settleOrgField,
                this.asstactField,
                this.entryField + ".e_srcsysbillid as e_srcsysbillid",
                this.entryField + ".e_srcsysbillentryid as e_srcsysbillentryid"
        );
    }

    @Override
    protected QFilter getExtraFilter() {
        // The shared CtHelper.CROSS_TENANT_FILTER condition is added to the current-tenant query.
        return CtHelper.CROSS_TENANT_FILTER;
    }

    @Override
    protected boolean matchedApiRow(CtBillFieldCheckApiResultRow apiResultRow, DynamicObject currentTenantRow) {
        // A row counts as matched only when the API's entry id, as text, equals the local source
        // entry id.
        String srcSysBillEntryId = currentTenantRow.getString("e_srcsysbillentryid");

        return apiResultRow.getEntryId().toString().equals(srcSysBillEntryId);
    }

}
