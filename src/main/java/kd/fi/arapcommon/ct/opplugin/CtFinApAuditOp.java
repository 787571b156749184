/*
 * Audit plug-in for ap_finapbill that registers CtApAuditValidator and, when isCt() and
 * isGroupTenant() both hold, splits the audited bills after the transaction. Bills with ispremium
 * set go to ctDoPremiumOpSync with "audit". The rest whose billsrctype is "21" go through
 * ctSyncAudit, which groups them per tenant and sends the distinct detail-entry e_srcsysbillid
 * values to ctSyncDoOp. getNeedCtSyncBills is a query-based filter that matches bills by their
 * entries' source bill ids.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.ct.validator.CtApAuditValidator;

/**
 * 财务应付单审核
 */
public class CtFinApAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtFinApAuditOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // detailentry.e_srcsysbillid is the value collected into ids; ispremium and billsrctype
        // drive the split in endOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billsrctype");
        fieldKeys.add("detailentry.e_srcsysbillid");
        fieldKeys.add("istanspay");
        fieldKeys.add("isadjust");
        //源单id
        fieldKeys.add("e_sourcebillid");
        fieldKeys.add("ispremium");
        fieldKeys.add("iswrittenoff");
        fieldKeys.add("billno");
        fieldKeys.add("pricetaxtotal");
        fieldKeys.add("unsettleamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CtApAuditValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        if(!CtBotpHelper.isCt()) {
            return;
        }

        if(!CtBotpHelper.isGroupTenant()) {
            return;
        }

        List<DynamicObject> ctSyncbills = new ArrayList<>(entities.length);
        // 如果ispremium字段为true，需要进入另外处理
        List<DynamicObject> premiumBills = new ArrayList<>(8);

        // Premium is checked first, so a premium bill whose billsrctype is "21" goes only to the
        // premium sync. Bills that are neither premium nor "21" are not synced at all.
        for (DynamicObject bill : entities) {
            String billsrctype = bill.getString("billsrctype");
            boolean isPremium = bill.getBoolean("ispremium");
            if (isPremium) {
                premiumBills.add(bill);
            } else if ("21".equals(billsrctype)) {
                ctSyncbills.add(bill);
            }
        }

        // Both calls always run. ctSyncAudit returns at once for an empty list, while the premium
        // list is passed even when it is empty.
        ctSyncAudit(ctSyncbills);
        CtBotpHelper.ctDoPremiumOpSync("ap_finapbill", "audit", premiumBills);
    }

    private void ctSyncAudit(List<DynamicObject> ctSyncbills) {
        if(ctSyncbills.size() == 0) {
            return;
        }

        logger.info("CtFinApAuditOp.ctSyncAudit start");
        List<TenantParam> TenantParamList = CtBotpHelper.getCtsyTenantByBills(ctSyncbills);
        for(TenantParam tenantParam : TenantParamList) {
            List<DynamicObject> bills = tenantParam.getBills();
            // Ids from all bills of one tenant are merged and de-duplicated. Blank values are
            // skipped, and a non-numeric one makes Long.valueOf throw.
            Set<Long> erpBillIds = new HashSet<>(bills.size());
            for(DynamicObject bill : bills) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
                for(DynamicObject entry :entrys) {
                    String e_srcsysbillid = entry.getString("e_srcsysbillid");
                    if(ObjectUtils.isEmpty(e_srcsysbillid)) {
                        continue;
                    }

                    erpBillIds.add(Long.valueOf(e_srcsysbillid));
                }
            }

            // A tenant whose bills carry no source id at all gets no ctSyncDoOp call.
            if(erpBillIds.size() > 0) {
                CtsyTenant tenant = tenantParam.getTenant();
                CtBotpHelper.ctSyncDoOp(tenant, "ap_finapbill", "audit", erpBillIds);
            }
        }
    }

    /**
     * Keeps the bills that have an entry whose e_sourcebillid is the id of an ap_finapbill with
     * billsrctype "21". Example: for source ids {5, 6} where only bill 5 matches the query,
     * srcBill4SyncIds is {5}, and a bill with an entry pointing to 5 is kept.
     */
    private List<DynamicObject> getNeedCtSyncBills(List<DynamicObject> needCtSync2Erpbills, Set<Long> needCtSync2ErpSrcIds) {
        List<DynamicObject> needCtSyncbills = new ArrayList<>(needCtSync2Erpbills.size());

        /**
         * 根据 id in 上游单据id and  来源=21
         */
        QFilter idFilter = new QFilter("id", "in", needCtSync2ErpSrcIds);
        QFilter billSrcTypeFilter = new QFilter("billsrctype", "=", "21");

        DynamicObjectCollection srcBills = QueryServiceHelper.query("ap_finapbill", "id", new QFilter[]{idFilter, billSrcTypeFilter});

        // When no source bill matches, an empty list is returned without scanning any entries.
        if(srcBills.size() == 0) {
            logger.info("CtFinArAuditOp.getNeedCtSyncBills is null");
            return needCtSyncbills;
        }

        Set<Long> srcBill4SyncIds = srcBills.stream().map(srcBill -> srcBill.getLong("id")).collect(Collectors.toSet());

        for (DynamicObject needCtSync2Erpbill : needCtSync2Erpbills) {
            DynamicObjectCollection entrys = needCtSync2Erpbill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                long e_srcid = entry.getLong("e_sourcebillid");

                if (srcBill4SyncIds.contains(e_srcid)) {
                    needCtSyncbills.add(needCtSync2Erpbill);
                }
            }
        }
        return needCtSyncbills;
    }
}
