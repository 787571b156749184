/*
 * Save plugin for bills that arrive through collaboration sync. After the target bill operation it
 * updates the source bills' collaboration status and then reports the new bills' source ids back
 * to the source tenant. Subclasses such as CtSyncStatusConvertPlugin narrow this step.
 */
package kd.fi.arapcommon.ct.convert;

import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

/**
 * 协同转单插件
 */
public class CtSyncConvertPlugin implements ICtSavePlugIn {

    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 1、更新协同状态
        CtBotpHelper.updateCoopstatus(e);
        // 2、更新源单id
        CtBotpHelper.updateCTSourceBillID(e);
    }

}
