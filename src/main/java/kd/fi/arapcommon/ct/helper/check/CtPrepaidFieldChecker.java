/*
 * Base checker for prepaid-type bills that compares them field by field with the source tenant.
 * The current-tenant query is limited to bills whose head org is in the given org ids, and it also
 * selects each entry's source bill and entry ids. For each batch, the group invoker sends the
 * source entry ids as a JSON parameter. Returned rows are paired with local rows by comparing the
 * source entry id as text.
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
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.ct.helper.CtApiInvoker;
import kd.fi.arapcommon.ct.helper.CtApiInvokerFromGroup;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckApiResultRow;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckEntity;
import kd.fi.arapcommon.util.JsonUtils;

/**
 *   预付类单据异构跨租户字段校验
 */

public abstract class CtPrepaidFieldChecker extends CtBillFieldChecker {

    /**
     * The caller's set is kept by reference and used only in the query filter.
     */
    private final Set<Long> orgIds;

    private String settleOrgField;

    public CtPrepaidFieldChecker(String entityNumber, Set<Long> orgIds) {
        super(entityNumber);
        this.orgIds = orgIds;
        // The head-org field is used both as the filter field and as the org field handed to the
        // invoker.
        this.settleOrgField = this.billModel.HEAD_ORG;
    }

    @Override
    protected CtApiInvoker getInvoker(ApiUrlEnum apiUrlEnum, DynamicObjectCollection billsOfCurrentTenant) {
        // The anonymous subclass changes only how a batch becomes request parameters; everything
        // else comes from CtApiInvokerFromGroup.
        CtApiInvokerFromGroup ctApiInvokerFromGroup = new CtApiInvokerFromGroup(billsOfCurrentTenant, apiUrlEnum, settleOrgField) {

            @Override
            public Map<String, Object> convertDataListToInvokeParam(List<DynamicObject> batchEntities) {
                // The remote side gets the source tenant's entry ids, not the local entry ids.
                List<Long> entryIdList = getTargetTenantIds(batchEntities);

                Map<String, Object> paramterMap = new HashMap<>();
                CtBillFieldCheckEntity ctBillFieldCheckEntity = getCtBillFieldCheckEntity(entryIdList);
                paramterMap.put("ctBillFieldCheckParam", JsonUtils.objToJson(ctBillFieldCheckEntity));
                return paramterMap;
            }
        };

        return ctApiInvokerFromGroup;
    }

    @Override
    protected QFilter getQueryFilterOfCurrentTenant() {
        return new QFilter(settleOrgField,"in", orgIds);
    }

    private static List<Long> getTargetTenantIds(List<DynamicObject> bills) {
        List<Long> entryIdList = bills.stream().map(bill -> bill.getLong("e_srcsysbillentryid")).collect(Collectors.toList());
        return entryIdList;
    }

    @Override
    protected Set<String> getExtraFields() {
        // The "as" aliases let rows read e_srcsysbillid and e_srcsysbillentryid as top-level
        // properties, and getTargetTenantIds and matchedApiRow depend on that.
        return Sets.newHashSet("org",
                this.entryField + ".e_srcsysbillid as e_srcsysbillid",
                this.entryField + ".e_srcsysbillentryid as e_srcsysbillentryid"
        );
    }

    @Override
    protected final boolean matchedApiRow(CtBillFieldCheckApiResultRow apiResultRow, DynamicObject currentTenantRow) {
        String srcSysBillEntryId = currentTenantRow.getString("e_srcsysbillentryid");

        return apiResultRow.getEntryId().toString().equals(srcSysBillEntryId);
    }
}
