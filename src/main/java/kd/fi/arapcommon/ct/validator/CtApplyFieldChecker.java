/*
 * Compares the entries of payable financial bills in this tenant with the matching entries of
 * their downstream bills in the target tenant. The constructor finds the downstream bills through
 * a link lookup for the current tenant and account, and drops the locked and unlocked amounts from
 * the checked fields. The overrides supply the invoker that queries the target tenant, the rule
 * that pairs each returned row with a local entry, and the wording of each mismatch.
 */
package kd.fi.arapcommon.ct.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.fi.arapcommon.ct.helper.CtApiInvoker;
import kd.fi.arapcommon.ct.helper.CtApiInvokerFromChild;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.check.CtEntryIdsFieldChecker;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckApiResultRow;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckEntity;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 源财务应付单明细分录与目标租户下游单据的字段一致性校验
 */
public class CtApplyFieldChecker extends CtEntryIdsFieldChecker {

    /**
     * Source bill ids whose downstream bills are looked up.
     */
    private final Set<Long> billIds;
    /**
     * Downstream bill links found for billIds; their target bill ids become the ids queried in the
     * target tenant.
     */
    private final List<CtBillLkRes> dirtBills;

    public CtApplyFieldChecker(Set<Long> billIds, Set<Long> checkedEntryIds) {
        super("ap_finapbill", checkedEntryIds);
        this.billIds = billIds;
        // The lookup runs once in the constructor, so an instance reflects the links as they were
        // when it was built.
        this.dirtBills = CtBotpHelper.getDirtBillLkDown(RequestContext.get().getTenantCode(), RequestContext.get().getAccountId(),
                entityNumber, this.billIds.stream().collect(Collectors.toList()));
        // 锁定金额、解锁金额不参与校验
        this.checkedFields.remove(billModel.E_LOCKEDAMT);
        // Removed after the super call, which sets up entityNumber, billModel and checkedFields
        // used here.
        this.checkedFields.remove(billModel.E_UNLOCKAMT);
    }

    @Override
    protected CtApiInvoker getInvoker(
            ApiUrlEnum apiUrlEnum, DynamicObjectCollection billsOfCurrentTenant) {
        CtApiInvokerFromChild ctApiInvokerFromGroup = new CtApiInvokerFromChild(billsOfCurrentTenant, apiUrlEnum) {

            @Override
            public Map<String, Object> convertDataListToInvokeParam(List<DynamicObject> batchEntities) {
                Map<String, Object> paramterMap = new HashMap<>();
                CtBillFieldCheckEntity ctBillFieldCheckEntity = CtApplyFieldChecker.this.getCtBillFieldCheckEntity(null);
                ctBillFieldCheckEntity.setBillIds(CtApplyFieldChecker.this.dirtBills.stream().map(CtBillLkRes::gettBillId).collect(Collectors.toList()));
                ctBillFieldCheckEntity.getRequiredFields().add("e_srcsysbillid");
                ctBillFieldCheckEntity.getRequiredFields().add("e_srcsysbillentryid");
                paramterMap.put("ctBillFieldCheckParam", JsonUtils.objToJson(ctBillFieldCheckEntity));

                return paramterMap;
            }
        };
        return ctApiInvokerFromGroup;
    }

    @Override
    protected boolean matchedApiRow(CtBillFieldCheckApiResultRow apiResultRow, DynamicObject currentTenantRow) {
        Long entryId = currentTenantRow.getLong("entry_id");
        // A returned row matches when its e_srcsysbillentryid, as text, equals the local entry_id;
        // for example, a remote 1001 or "1001" matches local entry 1001.
        return apiResultRow.getFieldMap().get("e_srcsysbillentryid").toString()
                .equals(entryId.toString());
    }

    @Override
    protected String getErrorMessage(DynamicObject currentTenantBillRow, String errorFieldNames) {
        // The message shows the local bill number, the entry's sequence number and the names of
        // the differing fields.
        return String.format(ResManager.loadKDString(
                "源财务应付单（单据编号：%1$s）明细分录中的第%2$s行的%3$s与目标租户数据不一致，提交失败。",
                "CtApplyFieldCheckValidator",
                "fi-arapcommon",
                new Object[0]),
                currentTenantBillRow.getString("billno"),
                currentTenantBillRow.getInt("entry_seq"),
                errorFieldNames);
    }
}
