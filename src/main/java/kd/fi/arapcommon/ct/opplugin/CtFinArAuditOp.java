/*
 * Audit plug-in for ar_finarbill that runs its sync at the start of the audit transaction rather
 * than at its end. When isCt() and isGroupTenant() both hold, bills with billsrctype "21" are
 * grouped per tenant by getCtsyTenantByBills. Each tenant's distinct entry e_srcsysbillid values
 * are then sent to ctSyncDoOp with "audit". The after-execute and end-of-transaction hooks are
 * overridden with empty bodies.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.TenantParam;

/**
 * 财务应收单审核
 */
public class CtFinArAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtFinArAuditOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // entry.e_srcsysbillid supplies the ids sent per tenant, and billsrctype decides which
        // bills are synced.
        fieldKeys.add("billsrctype");
        //源单id
        fieldKeys.add("entry.e_srcsysbillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("istransfer");
        fieldKeys.add("billtype");
        fieldKeys.add("e_srcid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        if(!CtBotpHelper.isCt()) {
            return;
        }

        if(!CtBotpHelper.isGroupTenant()) {
            return;
        }

        List<DynamicObject> ctSyncbills = new ArrayList<>(entities.length);

        // Bills of any other source type, including a blank one, are left out; an empty result
        // makes ctSyncAudit return at once.
        for(DynamicObject bill : entities) {
            String billsrctype = bill.getString("billsrctype");
            if("21".equals(billsrctype)) {
                ctSyncbills.add(bill);
            }
        }

        // Because this is called from beginOperationTransaction, the sync request is made before
        // the rest of the audit transaction runs.
        ctSyncAudit(ctSyncbills);
    }

    private void ctSyncAudit(List<DynamicObject> ctSyncbills) {
        if(ctSyncbills.size() == 0) {
            return;
        }
        logger.info("CtFinArAuditOp.ctSyncAudit start");
        List<TenantParam> TenantParamList = CtBotpHelper.getCtsyTenantByBills(ctSyncbills);
        for(TenantParam tenantParam : TenantParamList) {
            List<DynamicObject> bills = tenantParam.getBills();
            // Entries with a blank e_srcsysbillid are skipped and repeats merge, so "7", "7", ""
            // give {7}. A non-numeric value makes Long.valueOf throw.
            Set<Long> erpBillIds = new HashSet<>(bills.size());
            for(DynamicObject bill : bills) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for(DynamicObject entry :entrys) {
                    String e_srcsysbillid = entry.getString("e_srcsysbillid");
                    if(ObjectUtils.isEmpty(e_srcsysbillid)) {
                        continue;
                    }

                    erpBillIds.add(Long.valueOf(e_srcsysbillid));
                }
            }

            // A tenant with no collected id gets no ctSyncDoOp call.
            if(erpBillIds.size() > 0) {
                CtsyTenant tenant = tenantParam.getTenant();
                CtBotpHelper.ctSyncDoOp(tenant, "ar_finarbill", "audit", erpBillIds);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }
}
