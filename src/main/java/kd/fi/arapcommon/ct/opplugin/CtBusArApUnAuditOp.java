/*
 * Abstract unaudit plug-in that, after the unaudit transaction, passes the change on through
 * CtBotpHelper, but only when isCt() holds and checkDeadLock on the operation option is false.
 * Subclasses supply only the entity number, which every sync call uses. When isGroupTenant() is
 * true, bills are grouped per tenant by getCtsyTenantByBills, and each group's entry source ids
 * are sent with "unaudit". Otherwise a filtered list of bills goes to invokeOpFromChildTenant.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.helper.ArApHelper;

public abstract class CtBusArApUnAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtBusArApUnAuditOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The variable is set on the shared operation option while validators are being set up, so
        // it is already in place when later stages of the same operation read the option.
        OperateOption option = getOption();
        option.setVariableValue("ischeckctbotplk", "false");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields that the end-of-transaction sync relies on are added here; the entry-level
        // e_srcsysbillid is the value turned into ids.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billsrctype");
        fieldKeys.add("e_srcsysbillid");
        fieldKeys.add("isadjust");
        fieldKeys.add("isselfwoff");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        if(!CtBotpHelper.isCt()) {
            return;
        }

        if (CtBotpHelper.checkDeadLock(getOption())) {
            return;
        }

        if(CtBotpHelper.isGroupTenant()) {
            List<TenantParam> tenantParams = CtBotpHelper.getCtsyTenantByBills(Arrays.asList(entities));
            for (TenantParam tenantParam : tenantParams) {
                List<DynamicObject> bills = tenantParam.getBills();
                // There is one set per tenant. Blank e_srcsysbillid values are skipped and
                // duplicates collapse, so entries holding "1001", "", "1001" yield {1001}. A
                // non-numeric value makes Long.valueOf throw. The set is passed to ctSyncDoOp even
                // when it ends up empty.
                Set<Long> needCtSyncUnAuditIds = new HashSet<>(entities.length);

                for (DynamicObject bill : bills) {
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                    for(DynamicObject entry : entrys) {
                        String e_srcsysbillid = entry.getString("e_srcsysbillid");
                        if(ObjectUtils.isEmpty(e_srcsysbillid)) {
                            continue;
                        }
                        needCtSyncUnAuditIds.add(Long.valueOf(e_srcsysbillid));
                    }
                }
                CtsyTenant tenant = tenantParam.getTenant();
                CtBotpHelper.ctSyncDoOp(tenant, getEntityNumber(), "unaudit", needCtSyncUnAuditIds);
            }
        }else {
            // Only bills that pass both ArApHelper.isWoffAdjust and ArApHelper.isManualSelfWoff
            // are forwarded, with the "unaudit" key.
            CtBotpHelper.invokeOpFromChildTenant(getEntityNumber(), Arrays.stream(entities).filter(ArApHelper.isWoffAdjust.and(ArApHelper.isManualSelfWoff)).collect(Collectors.toList()), "unaudit");
        }
    }

    /**
     * 单据标识，如 ar_busbill(营销应收)
     */
    protected abstract String getEntityNumber();
}
