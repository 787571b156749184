/*
 * Base for operations that, after the transaction, pass the bills to
 * CtHelper.invokeGroupCtOperation when CtBotpHelper.isCt() holds. Subclasses name the org field
 * used to split bills by tenant. The callback turns each bill group into the set of source-system
 * bill ids found on its entry rows.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.util.DynamicObjectUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class CtArApOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billsrctype");
        fieldKeys.add("e_srcsysbillid");
        fieldKeys.add(getTenantSplitOrgField());
    }

    /**
     * Field key of the organization used to split bills by tenant; it is both added to the loaded
     * fields and passed to invokeGroupCtOperation.
     */
    protected abstract String getTenantSplitOrgField();


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (!CtBotpHelper.isCt()) {
            return;
        }
        DynamicObject[] entities = e.getDataEntities();
        CtHelper.invokeGroupCtOperation(entities, getTenantSplitOrgField(), bills -> {
            Set<String> set = DynamicObjectUtils.extractEntryFieldSet(bills, "entry", "e_srcsysbillid");
            // Empty ids are dropped and the rest are parsed with Long.valueOf, which throws on
            // non-numeric text; the Set removes duplicates across rows and bills.
            Set<Long> erpBillIds = set.stream().filter(StringUtils::isNotEmpty)
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());
            return erpBillIds;
        }, billEntityType.getName(), e.getOperationKey());
    }
}
