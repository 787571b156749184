/*
 * Adds source-document validators and syncs submitted payment-apply bills to a center tenant, both
 * only when CtBotpHelper.isCt() holds. onPreparePropertys loads the source fields that the
 * validators and the sync read. endOperationTransaction then picks which bills go to
 * CtBotpHelper.ctSyncToCenter under the ap_payapply entity name.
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
import kd.fi.arapcommon.ct.validator.CtApplyBillSrcFinBillECValidator;
import kd.fi.arapcommon.ct.validator.CtApplyFieldCheckValidator;
import kd.fi.arapcommon.ct.validator.CtPushApplyBillValidator;
import kd.fi.arapcommon.util.StdConfig;

public class CtApplyPaySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (!CtBotpHelper.isCt()) {
            return;
        }
        e.addValidator(new CtPushApplyBillValidator());
        e.addValidator(new CtApplyBillSrcFinBillECValidator());
        // CtApplyFieldCheckValidator is added unless the CtSrcFinBillECValidator config value is
        // exactly the string "false"; a missing value or any other value keeps it.
        if (!"false".equals(StdConfig.get("CtSrcFinBillECValidator"))) {
            e.addValidator(new CtApplyFieldCheckValidator());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the source-bill fields and id to the set loaded for the operation, so the
        // validators and the billsrctype check can read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billsrctype");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("e_srcbillid");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("e_srcbillentryid");
        fieldKeys.add("e_srcsysbillid");
        fieldKeys.add("e_srcsysbillentryid");
        fieldKeys.add("id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        if (!CtBotpHelper.isCt()) {
            return;
        }
        boolean isGroupTenant = CtBotpHelper.isGroupTenant();

        List<DynamicObject> needCtSync2Centerbills = new ArrayList<>(entities.length);
        for (DynamicObject bill : entities) {
            String billsrctype = bill.getString("billsrctype");
            // A bill whose billsrctype is "21" is skipped. On a group tenant every bill is
            // skipped, so the sync call then gets an empty list.
            if ("21".equals(billsrctype) || isGroupTenant) {
                continue;
            }
            needCtSync2Centerbills.add(bill);
        }
        CtBotpHelper.ctSyncToCenter(needCtSync2Centerbills, "ap_payapply");
    }

}
