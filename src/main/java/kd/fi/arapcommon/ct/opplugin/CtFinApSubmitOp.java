/*
 * Submit plug-in for ap_finapbill that registers two source-bill validators and, after the
 * transaction when isCt() holds, splits the submitted bills. Premium bills go to ctDoPremiumOpSync
 * with "submit". Non-premium bills whose billsrctype is not "21" go to ctSyncToCenter when the
 * need_ct_sync setting or the bill's isperiod flag allows it. Unlike the audit and unaudit
 * plug-ins, no group-tenant check is made here.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.validator.CtApSrcBillECValidator;
import kd.fi.arapcommon.ct.validator.CtSrcBusBillECValidator;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 财务应付单提交
 */
public class CtFinApSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CtSrcBusBillECValidator());
        e.addValidator(new CtApSrcBillECValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billsrctype");
        fieldKeys.add("isperiod");
        fieldKeys.add("istanspay");
        fieldKeys.add("isadjust");
        fieldKeys.add("ispremium");
        fieldKeys.add("iswrittenoff");
        fieldKeys.add("detailentry.e_srcbillid");
        fieldKeys.add("billno");
        fieldKeys.add("pricetaxtotal");
        fieldKeys.add("unsettleamount");
        fieldKeys.add("billtypeid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("detailentry.e_sourcebillid");
        fieldKeys.add("asstact");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        if(!CtBotpHelper.isCt()) {
            return;
        }

        // The setting is read once per operation. Only the exact string "true" enables it, so a
        // missing or differently cased value counts as false.
        boolean needCtSync = "true".equals(StdConfig.get("need_ct_sync"));
        List<DynamicObject> needCtSync2Centerbills = new ArrayList<>(entities.length);
        // 如果ispremium字段为true，需要进入另外处理
        List<DynamicObject> premiumBills = new ArrayList<>(8);

        for (DynamicObject bill : entities) {
            String billsrctype = bill.getString("billsrctype");
            boolean isPremium = bill.getBoolean("ispremium");
            boolean isPeriod = bill.getBoolean("isperiod");

            // Example: with need_ct_sync off, a non-premium bill whose billsrctype is not "21" is
            // sent only if isperiod is true. A non-premium "21" bill is never sent to the center,
            // and a premium bill always goes to the premium list, whatever its other flags.
            if (isPremium) {
                premiumBills.add(bill);
            } else if (!"21".equals(billsrctype) && (needCtSync || isPeriod)) {
                needCtSync2Centerbills.add(bill);
            }
        }

        CtBotpHelper.ctSyncToCenter(needCtSync2Centerbills, "ap_finapbill");
        CtBotpHelper.ctDoPremiumOpSync("ap_finapbill", "submit", premiumBills);
    }
}
