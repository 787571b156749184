/*
 * An upgrade plugin: the class an upgrade task names, which UpgradeConfigHelper creates by name
 * and hands the task to run.
 */
package kd.fi.arapcommon.service.upgrade;

import kd.fi.arapcommon.vo.UpgradeConfigVO;

public interface IUpgradeHandle {

    void batchExecute(UpgradeConfigVO configVO);
}
