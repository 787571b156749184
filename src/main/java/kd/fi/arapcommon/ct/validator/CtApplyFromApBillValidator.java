/*
 * Base for validators of apply bills whose source bill type is the payable financial bill.
 * validate returns at once outside a cross-tenant setup. Otherwise filterApBill scans every entity
 * and fills the shared sets and maps, and afterFilterApBills runs only when at least one source
 * bill id was found. Subclasses read these fields in afterFilterApBills.
 */
package kd.fi.arapcommon.ct.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

public abstract class CtApplyFromApBillValidator extends AbstractValidator {

    protected static final String expectedSourceBillType = "ap_finapbill";

    /**
     * Union of the source bill ids over all matching entities; duplicates collapse.
     */
    protected Set<Long> srcApBillIdSet = new HashSet<>();
    protected Set<Long> srcApBillEntryIdSet = new HashSet<>();
    protected List<ExtendedDataEntity> needValidateExtEntityList = new ArrayList<>();
    /**
     * Per apply bill, the source bill ids and entry ids of its own entries, so that errors can be
     * mapped back to the bill.
     */
    protected Map<ExtendedDataEntity, Set<Long>> dataSourceBillIdMap = new HashMap<>();
    protected Map<ExtendedDataEntity, Set<Long>> dataSourceBillEntryIdMap = new HashMap<>();

    @Override
    public void validate() {
        // 非跨租户场景不校验
        if (!CtBotpHelper.isCt()) {
            return;
        }
        filterApBill();
        // This also ends the check when no entity has a payable source or when the matching
        // entities have no entries.
        if (srcApBillIdSet.isEmpty()) {
            return;
        }
        this.afterFilterApBills();
    }

    protected abstract void afterFilterApBills();

    protected void filterApBill() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            String sourceBillType = dataEntity.getString("sourcebilltype");
            // 源单据类型是否为财务应付单
            if (!expectedSourceBillType.equals(sourceBillType)) {
                continue;
            }
            needValidateExtEntityList.add(data);
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long billId = entry.getLong("e_srcbillid");
                long entryId = entry.getLong("e_srcbillentryid");
                srcApBillIdSet.add(billId);
                srcApBillEntryIdSet.add(entryId);
                // computeIfAbsent creates a bill's sets on its first entry. A matching bill with
                // no entries is still added to needValidateExtEntityList but has no map entry.
                Set<Long> billIds = dataSourceBillIdMap.computeIfAbsent(data, k -> new HashSet<>());
                Set<Long> entryIds = dataSourceBillEntryIdMap.computeIfAbsent(data, k -> new HashSet<>());
                billIds.add(billId);
                entryIds.add(entryId);
            }
        }
    }
}
