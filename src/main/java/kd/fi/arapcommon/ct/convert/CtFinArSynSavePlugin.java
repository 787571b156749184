/*
 * Prepares receivable bills that arrive through collaboration. The operator is processed by
 * CtBotpHelper before field mapping, each bill's source fields are checked before save and
 * billsrctype and billstatus are given fixed values, and after the target operation the
 * collaboration status and source ids are updated.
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
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

/**
 * 应收协同回调插件
 *
 */
public class CtFinArSynSavePlugin implements ICtSavePlugIn {

    private static Log logger = LogFactory.getLog(CtFinArSynSavePlugin.class);

    @Override
    public void beforeFieldMapping(BeforeFieldMappingEventArgs e) {
        List<CtDataEntity> ctDataEntities = e.getCtDataEntities();
        logger.info("CtFinArSynSavePlugin-beforeFieldMapping");
        CtBotpHelper.processOperator(ctDataEntities);
    }

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {

        logger.info("CtFinArSynSavePlugin-begin:" + RequestContext.get().getTenantId());
        List<DynamicObject> datas = e.getDynamicObjects();
        for (DynamicObject entity : datas) {
            // Validation runs before the header values are set on each bill, and unlike the
            // payable plugin no entries are changed here.
            CtBotpHelper.validSrcFileds(entity);

            entity.set("billsrctype", "21");
            entity.set("billstatus", "A");

        }
    }

    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 1、更新协同状态
        CtBotpHelper.updateCoopstatus(e);
        // 2、更新源单id
        CtBotpHelper.updateCTSourceBillID(e);
    }

}
