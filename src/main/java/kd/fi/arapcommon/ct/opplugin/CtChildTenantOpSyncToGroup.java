/*
 * After the transaction, forwards every bill of the operation to invokeOpFromChildTenant, using
 * the bill's entity name and the current operation key, so one plug-in serves any bill type and
 * any operation. Nothing is sent when isCt() is false, when checkDeadLock on the option is true,
 * or when isGroupTenant() is true.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

public class CtChildTenantOpSyncToGroup extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billsrctype");
        fieldKeys.add("e_srcsysbillid");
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

        /**
         * 集团租户不处理
         */
        if(CtBotpHelper.isGroupTenant()) {
            return;
        }

        // No filtering happens here: all bills, including those with no source id, are passed on.
        CtBotpHelper.invokeOpFromChildTenant(billEntityType.getName(), Arrays.stream(entities).collect(Collectors.toList()), e.getOperationKey());
    }
}
