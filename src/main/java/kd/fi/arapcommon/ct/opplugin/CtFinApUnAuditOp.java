/*
 * Unaudit plug-in for ap_finapbill that works in two stages when isCt() holds. Before the
 * transaction it passes every bill to CtHelper.invokeCTUnAuditApi with
 * ApiUrlEnum.FINAPWRITEOFFUNAUDIT. After the transaction it stops if the option variable ctSyncOp
 * is "true" or isGroupTenant() is false. Otherwise it drops written-off bills, sends premium ones
 * to ctDoPremiumOpSync, and sends the rest through ctSyncUnAudit, which passes each tenant's
 * distinct entry e_srcsysbillid values to ctSyncDoOp with "unaudit".
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;

/**
 * 财务应付单反审核
 */
public class CtFinApUnAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtFinApUnAuditOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The variable is set on the shared option during validator setup, so it is in place for
        // the rest of this operation.
        OperateOption option = getOption();
        option.setVariableValue("ischeckctbotplk", "false");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billsrctype");
        fieldKeys.add("sourcebillno");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("iswrittenoff");
        fieldKeys.add("org");
        fieldKeys.add("detailentry.e_srcsysbillid");
        fieldKeys.add("istanspay");
        fieldKeys.add("isadjust");
        fieldKeys.add("ispremium");
        fieldKeys.add("iswrittenoff");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        if (!CtBotpHelper.isCt()) {
            return;
        }
        // This stage runs before the unaudit transaction and covers every bill, with none of the
        // group-tenant, written-off or premium filtering applied later.
        DynamicObject[] entities = e.getDataEntities();
        logger.info("CtFinApUnAuditOp.beforeExecuteOperationTransaction invokeCTUnAuditApi start");
        CtHelper.invokeCTUnAuditApi(entities, "ap_finapbill", ApiUrlEnum.FINAPWRITEOFFUNAUDIT);
        logger.info("CtFinApUnAuditOp.beforeExecuteOperationTransaction invokeCTUnAuditApi end");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        if(!CtBotpHelper.isCt()) {
            return;
        }

        // If ctSyncOp equals "true", all syncing here is skipped; any other value, or no value,
        // lets it continue.
        Map<String, String> paramMap = getOption().getVariables();
        String ctSyncOp = paramMap.get("ctSyncOp");
        if("true".equals(ctSyncOp)) {
            return;
        }

        if(!CtBotpHelper.isGroupTenant()) {
            return;
        }

        // 如果ispremium字段为true，需要进入另外处理
        List<DynamicObject> premiumBills = new ArrayList<>(8);
        // Holds the non-premium bills that are not written off; these go to ctSyncUnAudit.
        List<DynamicObject> notWriteOffBills = new ArrayList<>(8);
        for(DynamicObject entity : entities) {
            boolean isPremium = entity.getBoolean("ispremium");
            // 标志已核销的单据不参与同步
            if (entity.getBoolean("iswrittenoff")) {
                continue;
            }

            if (isPremium) {
                premiumBills.add(entity);
            } else {
                notWriteOffBills.add(entity);
            }
        }

        /**
         * 子中心同步反审核
         */
        ctSyncUnAudit(notWriteOffBills);
        // The premium list is passed even when it is empty.
        CtBotpHelper.ctDoPremiumOpSync("ap_finapbill", "unaudit", premiumBills);
    }

    private void ctSyncUnAudit(List<DynamicObject> notWriteOffBills) {
        if(notWriteOffBills.size() == 0) {
            return;
        }

        logger.info("CtFinApUnAuditOp.ctSyncUnAudit start");
        List<TenantParam> TenantParamList = CtBotpHelper.getCtsyTenantByBills(notWriteOffBills);
        for(TenantParam tenantParam : TenantParamList) {
            List<DynamicObject> bills = tenantParam.getBills();
            // Per tenant, blank ids are skipped and repeats merge. Unlike the audit path,
            // ctSyncDoOp is called even if the set is empty.
            Set<Long> needCtSyncUnAuditIds = new HashSet<>(bills.size());
            for(DynamicObject bill : bills) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
                for(DynamicObject entry :entrys) {
                    String e_srcsysbillid = entry.getString("e_srcsysbillid");
                    if(ObjectUtils.isEmpty(e_srcsysbillid)) {
                        continue;
                    }

                    needCtSyncUnAuditIds.add(Long.valueOf(e_srcsysbillid));
                }
            }
            CtsyTenant tenant = tenantParam.getTenant();
            CtBotpHelper.ctSyncDoOp(tenant, "ap_finapbill", "unaudit", needCtSyncUnAuditIds);
        }
    }
}
