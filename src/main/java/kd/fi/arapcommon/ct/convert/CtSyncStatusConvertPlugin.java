/*
 * Extends CtSyncConvertPlugin so that, after the target bill operation, this method only calls
 * CtBotpHelper.updateCoopstatus.
 */
package kd.fi.arapcommon.ct.convert;

import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

/**
 * 更新协同状态转单插件
 * 
 */
public class CtSyncStatusConvertPlugin extends CtSyncConvertPlugin {


    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 1、更新协同状态
        CtBotpHelper.updateCoopstatus(e);
    }

}
