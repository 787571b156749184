/*
 * After a close operation's transaction, hands every closed bill to CtApplyPayCloseInvokeHelper,
 * but only on a cross-tenant tenant. Unlike the other plugins, it does not check for a group-level
 * tenant or a license. The source-type, applying-org and source-bill fields are loaded beforehand
 * so they are on the entities the helper receives.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtApplyPayCloseInvokeHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

/**
 * 异构场景下关闭付款申请单，调用跨租户关闭处理
 */

public class CtApplyPayCloseOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CtApplyPayCloseOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Nothing in this class reads these three fields. They are loaded only so they are present
        // on the entities passed to the helper.
        fieldKeys.add("billsrctype");
        fieldKeys.add("applyorg");
        fieldKeys.add("e_srcsysbillid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 当前租户不为异构租户直接返回
        if (!CtBotpHelper.isCt()) {
            return;
        }
        DynamicObject[] entities = e.getDataEntities();
        // All entities go to one helper call, with none filtered out.
        new CtApplyPayCloseInvokeHelper(Arrays.stream(entities).collect(Collectors.toList())).invoke();
    }
}
