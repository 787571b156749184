/*
 * Prepares receipt-confirmation bills that arrive through collaboration. Before field mapping the
 * operator is processed. Before save, each bill's source fields are checked and billsrctype is
 * set, and then BOTP relations are built for the whole batch. After the target operation the
 * collaboration status is updated.
 */
package kd.fi.arapcommon.ct.convert;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpBillEnum;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

/**
 * 应收协同回调插件
 *
 */
public class CtReceiveConfirmSavePlugin implements ICtSavePlugIn {

    private static Log logger = LogFactory.getLog(CtReceiveConfirmSavePlugin.class);

    @Override
    public void beforeFieldMapping(BeforeFieldMappingEventArgs e) {
        List<CtDataEntity> ctDataEntities = e.getCtDataEntities();
        logger.info("CtReceiveConfirmSavePlugin-beforeFieldMapping");
        CtBotpHelper.processOperator(ctDataEntities);
    }

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {

        logger.info("CtReceiveConfirmSavePlugin-begin:" + RequestContext.get().getAccountId());
        List<DynamicObject> datas = e.getDynamicObjects();
        for (DynamicObject entity : datas) {
            // Every bill is checked and marked first, so the relation build below sees the whole
            // batch already processed.
            CtBotpHelper.validSrcFileds(entity);
            entity.set("billsrctype", "21");
        }
        // One call covers all bills under the AR_REVCFMBILL value.
        CtBotpHelper.buildBotpRelation(CtBotpBillEnum.AR_REVCFMBILL, datas);
        logger.info("CtReceiveConfirmSavePlugin-end:" + RequestContext.get().getAccountId());
    }

    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 1、更新协同状态
        CtBotpHelper.updateCoopstatus(e);
    }

}
